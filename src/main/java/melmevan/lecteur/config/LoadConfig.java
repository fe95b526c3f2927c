/*
 * Locates, reads, caches and writes the ModSSV ini, and derives the pcsc.ini path from it.
 * getModSSVIni loads lazily into the ini field, and loadModSSVIni re-reads the file. The Class
 * overload restores the file from a bundled resource when reading fails. saveModSSVIni writes the
 * cached data back, so a load must come before a save.
 */
package melmevan.lecteur.config;

import melmevan.core.Console;
import melmevan.core.property.MyProperties;
import melmevan.exception.ExceptionMelmevan;
import melmevan.filemanager.FileManager;
import melmevan.filemanager.adapter.Accesseur;
import melmevan.filemanager.adapter.FileAccesseur;
import melmevan.filemanager.ini.IniFile;
import melmevan.lecteur.config.vitale.ConfigVitaleIni;
import melmevan.structure.LecteurPCSCIni;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class LoadConfig {
    
    /**
     * Cache shared by the getters and saveModSSVIni; it stays null until a read succeeds.
     */
    IniFile<ModSSVINI> ini;
    
    /**
     * When the test property is on, this prefers the "1.40.14" variant. It falls back to the
     * unversioned file if that variant is null or absent on disk.
     */
    private Accesseur getModSSVIniFile() {
        Accesseur file = null;
        
        if (MyProperties.getPropertyTestAdd8()) {
            file = ConfigVitaleIni.getInstance().getPathVitaleModSSVIni("1.40.14");
        }
        
        if (file == null || !file.exist()) {
            file= ConfigVitaleIni.getInstance().getPathVitaleModSSVIni("");
        }
        return file;
    }
    
    /**
     * Makes the same choice as getModSSVIniFile but for the bundled resource; here the fallback is
     * taken only on a null stream.
     */
    private InputStream getModSSVIniRessource(Class<?> configClazz) {
        InputStream in = null;
        
        if (MyProperties.getPropertyTestAdd8()) {
            in = ConfigVitaleIni.getInstance().getRessourceStreamVitaleModSSVIni (configClazz, "1.40.14");
        }
        if (in == null) {
            in= ConfigVitaleIni.getInstance().getRessourceStreamVitaleModSSVIni (configClazz, "");
        }
        return in;
    }

    /**
     * Always re-reads from disk and replaces the cached ini once it has been read.
     */
    public IniFile<ModSSVINI> loadModSSVIni() throws ExceptionMelmevan {
        IniFile<ModSSVINI> lu = FileManager.getInstance().createIniFile(getModSSVIniFile(), ModSSVINI.class);
        lu.readFile();
        ini = lu;
        
        return ini;
    }

    public IniFile<ModSSVINI> getModSSVIni() throws ExceptionMelmevan {
        if (this.ini == null) {
            loadModSSVIni();
        }

        return ini;
    }

    /**
     * On any failure, this creates a relative "config" directory, copies the bundled resource over
     * the unversioned file and reads once more; a second failure propagates. With the test
     * property on, the copied resource may be the versioned one while the target stays
     * unversioned.
     */
    public IniFile<ModSSVINI> loadModSSVIni(Class<?> configClazz) throws ExceptionMelmevan, IOException {
        try {
            loadModSSVIni();
        } catch (Exception e) {
            Console.printFile("[Copie]");
            new File("config").mkdir();
            copyFile(getModSSVIniRessource(configClazz), ConfigVitaleIni.getInstance().getModSSVIniFile(""));
            loadModSSVIni();
        }
        return ini;
    }

    /**
     * Both streams are closed in finally even when the transfer fails, so the caller's stream is
     * consumed and closed here. An error while closing propagates as an IOException.
     */
    private void copyFile(InputStream source, File dest) throws IOException {
        FileOutputStream destinationFile = null;
        try {
            destinationFile = new FileOutputStream(dest);
            source.transferTo(destinationFile);
        } catch (IOException ioe) {
            ExceptionMelmevan.TODO(ioe);
        } finally {
            if (destinationFile != null) {
                destinationFile.close();
            }
            if (source != null) {
                source.close();
            }
        }
    }

    

    /**
     * Calls synchronizeFromData before writeFile, so ini must already be loaded. An
     * IllegalAccessException is printed and the cached ini is still returned.
     */
    public IniFile<ModSSVINI> saveModSSVIni() throws ExceptionMelmevan{
        try {
            ini.synchronizeFromData();
            ini.writeFile();
        } catch (IllegalAccessException iae) {
            iae.printStackTrace();
        }
        return ini;
    }

    /**
     * Not cached: each call builds and reads a fresh IniFile from the path given by
     * getPCSCIniFile.
     */
    public IniFile<LecteurPCSCIni> loadPCSCIni() throws ExceptionMelmevan{
        Accesseur file = new FileAccesseur(getPCSCIniFile().getPath());
        IniFile<LecteurPCSCIni> pcscini = FileManager.getInstance().createIniFile(file, LecteurPCSCIni.class);
        pcscini.readFile();

        return pcscini;
    }

    /**
     * Joins the configured PCSCINI directory with pcsc.ini, loading the ModSSV ini first if
     * needed. For example, "C:\cfg" gives C:\cfg\pcsc.ini.
     */
    public File getPCSCIniFile() throws ExceptionMelmevan {
        return new File(getModSSVIni().getData().getLecteurPCSCIniPath(), "pcsc.ini");
    }
}
