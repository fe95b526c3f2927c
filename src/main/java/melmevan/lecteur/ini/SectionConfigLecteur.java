package melmevan.lecteur.ini;

import melmevan.filemanager.annotation.BindingIni;
import melmevan.filemanager.annotation.DefaultValue;

import java.util.Objects;

/**
 * Section [ConfigLecteur] de l'INI ModSSV : filiere des lecteurs et mode de detection PC/SC.
 */
public class SectionConfigLecteur {

	@BindingIni("Filiere")
	@DefaultValue("AUTO")
	String filiere;

	@BindingIni("DetectMode")
	@DefaultValue("SSV_AUTO")
	String detectMode;

	/**
	 * Detection automatique par les SSV.
	 */
	@BindingIni("DetectAuto")
	@DefaultValue("true")
	boolean detectAuto;

	public String getFiliere() {
		return filiere;
	}

	public String getDetectMode() {
		return detectMode;
	}

	public boolean isDetectAuto() {
		return detectAuto;
	}

	public boolean updateFiliere(String code) {
		boolean modif = !Objects.equals(filiere, code);
		filiere = code;
		return modif;
	}

	public boolean updateDetectAuto(boolean auto) {
		boolean modif = detectAuto != auto;
		detectAuto = auto;
		return modif;
	}
}
