/*
 * Holds the GALSS section settings as annotated String fields. Each field carries a key and a
 * default text. The class has no setters, so the values come from whatever fills the fields
 * through those annotations and are then read through the getters. ModSSVINI embeds this class as
 * its GALSS section.
 */
package melmevan.lecteur.config;

import melmevan.filemanager.annotation.BindingIni;
import melmevan.filemanager.annotation.Context;
import melmevan.filemanager.annotation.DefaultValue;

public class GalssSetUpConfig {

    /**
     * Marked as the context rather than bound to a key. It starts as an empty string, so getName
     * returns "" until something sets it.
     */
    @Context
    String name = "";

    @BindingIni("Sesam")
    @DefaultValue("c:\\windows\\sesam.ini")
    String iniSesam;
    
    @BindingIni("IniPathName")
    @DefaultValue("c:\\windows\\galss.ini")
    String iniPathName;
    
    @BindingIni("ServerPath")
    @DefaultValue("c:\\windows")
    String serverPath;
    
    @BindingIni("ServerName")
    @DefaultValue("GALSVW32.EXE")
    String serverName;
    
    @BindingIni("StartOption")
    @DefaultValue("/R")
    String startOption;
    
    @BindingIni("StopOption")
    @DefaultValue("/K")
    String stopOption;
    
    @BindingIni("IndexOption")
    @DefaultValue("/I")
    String indexOption;
    
    @BindingIni("TypeOption")
    @DefaultValue("/T")
    String typeOption;
    

    public String getName() {
        return name;
    }

    public String getIniPathName() {
        return iniPathName;
    }

    public String getServerPath() {
        return serverPath;
    }

    public String getServerName() {
        return serverName;
    }

    public String getStartOption() {
        return startOption;
    }

    public String getStopOption() {
        return stopOption;
    }

    public String getIndexOption() {
        return indexOption;
    }

    public String getTypeOption() {
        return typeOption;
    }

    public final String getIniSesam() {
        return iniSesam;
    }
    
    
}
