/*
 * Data model for the ModSSV ini. Each annotated field binds either a whole section to a nested
 * type (GALSS, the DLL sections, the reader server and the reader config) or a single SECTION::key
 * value. The getters expose these to LoadConfig and RessourceManager. Two helpers derive facts
 * from the SSV section: whether its version is above 7.00, and a log label built from its library
 * folder and version.
 */
package melmevan.lecteur.config;

import melmevan.communication.LogString;
import melmevan.filemanager.annotation.BindingIni;
import melmevan.filemanager.annotation.BindingIni.Category;
import melmevan.filemanager.annotation.DefaultValue;
import melmevan.lecteur.ini.SectionConfigLecteur;
import melmevan.structure.SectionServer;
import melmevan.util.StringUtils;

import java.io.File;

public class ModSSVINI {

    /**
     * Reference text for the major-7 tie-break in keepSSVInstance.
     */
    private static final String SSV_VERSION_7 = "7.00";

    @BindingIni(value = "GALSS", type = Category.SECTION)
    protected GalssSetUpConfig galssConfig;

    @BindingIni(value = "SSV", type = Category.SECTION)
    protected DLL ssv;

    @BindingIni(value = "SSVJNI", type = Category.SECTION)
    protected DLL ssvjni;

    @BindingIni(value = "STS", type = Category.SECTION)
    protected DLL sts;

    @BindingIni(value = "STSJNI", type = Category.SECTION)
    protected DLL stsjni;
    
    @BindingIni(value = "SRT", type = Category.SECTION)
    protected DLL srt;

    @BindingIni(value = "SRTJNI", type = Category.SECTION)
    protected DLL srtjni;
    
    @BindingIni(value = "COMJNI", type = Category.SECTION)
    protected DLL comjni;

    @BindingIni(value = "EnumSerial", type = Category.SECTION)
    protected DLL enumserial;
        
    @BindingIni(value = "lecteurCarte", type = Category.SECTION)
    private SectionServer server;

    @BindingIni(value = "ConfigLecteur", type = Category.SECTION)
    private SectionConfigLecteur configSSV;

    /**
     * The key is given in section::key form. LoadConfig joins this directory with pcsc.ini to find
     * the PC/SC reader file.
     */
    @BindingIni("PCSCINI::LecteurPCSCIniPath")
    String LecteurPCSCIniPath;

    /**
     * Defaults to true through the annotation when the ini gives no value.
     */
    @BindingIni("UI::systray")
    @DefaultValue("true")
    boolean systray;

    public String getLecteurPCSCIniPath() {
        return LecteurPCSCIniPath;
    }

    

    public SectionConfigLecteur getConfigSSV() {
        return configSSV;
    }

    public SectionServer getServer() {
        return server;
    }

    public GalssSetUpConfig getGalssSetupConfig() {
        return galssConfig;
    }

    public DLL getCOMJNI() {
        return comjni;
    }

    public DLL getEnumSerial() {
        return enumserial;
    }


    public DLL getSSVJNI() {
        return ssvjni;
    }

    public DLL getSTS() {
        return sts;
    }

    public DLL getSTSJNI() {
        return stsjni;
    }

    public DLL getSRT() {
        return srt;
    }

    public DLL getSRTJNI() {
        return srtjni;
    }

    public DLL getSsv() {
        return ssv;
    }
    
    /**
     * The major numbers are compared as numbers, then the text: "7.10" and "10.00" give true,
     * "7.00" gives false.
     */
    public boolean keepSSVInstance() {
    	// Only the text before the first dot is parsed, so the SSV section and its version must be
    	// present. The text comparison then settles a major of 7: "7.05" gives true, while "7.0"
    	// gives false because it is a shorter prefix of "7.00".
    	int majeur = StringUtils.parseInteger(getSsv().getVersion().split("\\.")[0]);
    	if (majeur > 7 || majeur == 7 && getSsv().getVersion().compareTo(SSV_VERSION_7)>0) {
    		return true;
    	}
		return false;
    }

    public final boolean isSystray() {
        return systray;
    }

    public final void setSystray(boolean systray) {
        this.systray = systray;
    }

    /**
     * Appends the name of the folder holding the SSV library, then the version. For example,
     * libPath "lib/fsv/ssv.dll" with version "7.10" appends "fsv" and then "7.10". libPath needs a
     * parent folder, since getParentFile is null for a bare file name.
     */
    public void buildVersionSSV(LogString ls) {
    	String libPath = getSsv().getLibPath();
    	String packageFSV = new File(libPath).getParentFile().getName();
    	ls.append(packageFSV);
    	ls.append(getSsv().getVersion());
    }
    
}
