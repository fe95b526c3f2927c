package melmevan.structure;

import melmevan.filemanager.annotation.BindingIni;
import melmevan.filemanager.annotation.BindingIni.Category;

/**
 * LecteurCOM.ini, ecrit par create_Lecteur_COM_Ini : [CONFIG] NbLecteurs puis un lecteur serie
 * par section [LECTEUR1]..[LECTEURn] (COM, Constructeur, TypeLecteur, NumSerie).
 */
public class LecteurCOMINI {

	@BindingIni("CONFIG::NbLecteurs")
	public int nbLecteurs;

	@BindingIni(value = "LECTEUR", type = Category.SECTION)
	public LecteurCOM[] lecteurCOM = new LecteurCOM[0];

	public static class LecteurCOM {
		@BindingIni("COM")
		public int COM;

		@BindingIni("Constructeur")
		public String constructeur = "";

		@BindingIni("TypeLecteur")
		public String typeLecteur = "";

		@BindingIni("NumSerie")
		public String serialNumber = "";

		@Override
		public String toString() {
			return "COM" + COM + " " + constructeur + " " + typeLecteur + " " + serialNumber;
		}
	}
}
