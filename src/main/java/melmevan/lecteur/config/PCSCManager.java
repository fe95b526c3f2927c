/*
 * Keeps the PC/SC smart-card reader setup for the CPS and Vitale roles, stored in an ini file, and
 * serves it through the IRessourceLecteur contract. A shared instance loads its data on first
 * access. In SSV_AUTO mode it builds default readers sized from the GALSS setup; otherwise it
 * reads the ini. In both cases assignLecteurs picks the CPS and Vitale readers. The detection
 * methods list live readers through the cryptographic library, choose new CPS and Vitale
 * candidates, rewrite the ini, reload it and pass the pair to GALSS. Most methods share the
 * pcscini, lecteurCPS and lecteurVitale fields, so getPCSCIni (or a method that calls it) must run
 * before methods that use pcscini directly.
 */
package melmevan.lecteur.config;

import melmevan.exception.ExceptionMelmevan;
import melmevan.exception.IdentifiantInconnuException;
import melmevan.filemanager.FileManager;
import melmevan.filemanager.adapter.FileAccesseur;
import melmevan.filemanager.ini.IniFile;
import melmevan.filemanager.log.ILogFile;
import melmevan.filemanager.log.LogManager;
import melmevan.lecteur.assertion.core.AssertionIniManager;
import melmevan.lecteur.config.exception.PCSCManagerException;
import melmevan.service.IRessourceLecteur;
import melmevan.structure.LecteurPCSCIni;
import melmevan.structure.LecteurPCSCIni.LecteurPCSC;
import melmevan.tlsi.crypto.cps.detection.DetectionLecteurCPS;
import melmevan.tlsi.crypto.cps.detection.DetectionLecteurCPS.LecteurCPSResultat;
import melmevan.tlsi.crypto.cps.detection.DetectionLecteurVitale;
import melmevan.tlsi.log.LogTlsi;
import melmevan.tlsi.pkcs11.Pkcs11Manager;
import melmevan.util.EnumUtil;
import melmevan.util.StringUtils;
import melmevan.util.file.FileTool;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PCSCManager implements IRessourceLecteur {

    LecteurPCSCIni pcscini;
    IniFile<LecteurPCSCIni> pcsciniFile;
    LecteurPCSC lecteurCPS;
    LecteurPCSC lecteurVitale;
    /**
     * Mode read from the configuration by init; it becomes SSV_AUTO when no constant matches the
     * configured name or when auto detection is switched on.
     */
    DETECT_MODE mode;
    /**
     * Override set through setMode; when non-null it wins over mode in getMode.
     */
    DETECT_MODE modeConfigure;
    CPSProperties cpsInfoProperties;
    /**
     * Log file handed to the detectors in detectionLecteurs and in the manual CPS check.
     */
    ILogFile lf = LogManager.getInstance().getLogFile(LogTlsi.logpcsc);
    /**
     * Created on the first getInstance call and then shared by every caller.
     */
    static PCSCManager INSTANCE = null;

    /**
     * getMode sees the new value at once, but the loaded readers stay as they are until init runs
     * again.
     */
    public void setMode(DETECT_MODE mode) {
        this.modeConfigure = mode;
    }

    public static synchronized PCSCManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new PCSCManager();
        }
        return INSTANCE;
    }

    public DETECT_MODE getMode() {
        return this.modeConfigure == null ? mode : modeConfigure;
    }

    @Override
    public int nblecteur() throws ExceptionMelmevan {
        // Goes through getPCSCIni, so it loads the data first when nothing is loaded yet.
        return getPCSCIni().sectionPCSC.nbLecteurs;
    }

    public LecteurPCSCIni getPCSCIni() throws ExceptionMelmevan {
        // Loads only once; later changes to the ini file are picked up only through reload or the
        // detection methods.
        if (pcscini == null) {
            init();
        }
        return pcscini;
    }

    private ModSSVINI getModSSVIni() throws ExceptionMelmevan {
        return new LoadConfig().getModSSVIni().getData();
    }

    private void init() throws ExceptionMelmevan {
        ModSSVINI modSSVIni = getModSSVIni();

        mode = EnumUtil.getEnumValue(DETECT_MODE.class, modSSVIni.getConfigSSV().getDetectMode());
        // A null lookup result and an enabled auto flag both fall back to SSV_AUTO.
        if (mode == null || modSSVIni.getConfigSSV().isDetectAuto()) {
            mode = DETECT_MODE.SSV_AUTO;
        }

        // Uses getMode, so a mode set through setMode decides this branch even when the file says
        // otherwise.
        if (getMode() == DETECT_MODE.SSV_AUTO) {
            // Without a GALSS server file, two default readers are built. With one, the count
            // comes from GALSS but drops to 0 unless its first resource is PC/SC; for example, 3
            // GALSS readers on another protocol give 0 readers here.
            int nblec = 2;
            GalssManager galss = GalssManager.getInstance();
            RESSOURCE_PROTOCOLE protocole_galss = null;
            if (galss.getServerPath(false).exists()) {
                nblec = galss.nblecteur();
                if (nblec > 0) {
                    protocole_galss = galss.getRessourceProtocole(1);
                }
                if (protocole_galss != RESSOURCE_PROTOCOLE.PCSC) {
                    nblec = 0;
                }
            }
            // In this mode the ini file is not read; the data is built in memory only.
            createData(nblec);
            return;
        }
        pcsciniFile = createIniFile();
        pcsciniFile.readFile();
        pcscini = pcsciniFile.getData();
        assignLecteurs();
    }

    /**
     * Builds nbLecteur default entries in the data of the ini file object without writing them to
     * disk, then re-derives the CPS and Vitale readers from them.
     */
    private void createData(int nbLecteur) throws ExceptionMelmevan {
        pcsciniFile = createIniFile();
        pcscini = pcsciniFile.getData();
        pcscini.createDefault(nbLecteur);
        assignLecteurs();
    }

    /**
     * Needs the data loaded first. Without skipping, it returns the stored array itself, so
     * changes by the caller reach the configuration. With skipping, it builds a new array of every
     * reader not equal (by equals) to the CPS reader; for example, 3 readers with the CPS one in
     * the middle give a 2-slot array of the first and last.
     */
    public LecteurPCSC[] filtreLecteursVitale(boolean skipLecteurCPS) {

        if (!skipLecteurCPS) {
            return pcscini.sectionPCSC.lecteurPCSC;
        }
        int nbLecteurVitale = pcscini.sectionPCSC.lecteurPCSC.length;
        // The first pass counts so the array is sized exactly; the second fills it in the same
        // order.
        for (LecteurPCSC lecteur : pcscini.sectionPCSC.lecteurPCSC) {
            if (lecteur.equals(lecteurCPS)) {
                nbLecteurVitale--;
            }
        }
        LecteurPCSC lstVitale[] = new LecteurPCSC[nbLecteurVitale];
        nbLecteurVitale = 0;
        for (LecteurPCSC lecteur : pcscini.sectionPCSC.lecteurPCSC) {
            if (!lecteur.equals(lecteurCPS)) {
                lstVitale[nbLecteurVitale++] = lecteur;
            }
        }
        return lstVitale;
    }

    /**
     * A later match overrides an earlier one, so the last reader with a CPS or forced CPS type
     * wins. A reader with neither card nor forced type only fills a role still empty. Example:
     * readers A (nothing) then B (CPS present) set CPS to A, then to B; Vitale stays null and so
     * also becomes B, leaving A out.
     */
    private void assignLecteurs() {
        lecteurVitale = null;
        lecteurCPS = null;
        for (LecteurPCSC lecteur : pcscini.sectionPCSC.lecteurPCSC) {
            if (lecteur.typeCPSForcee() || lecteur.cpsPresente()) {
                lecteurCPS = lecteur;
            } else if (lecteur.typeVitaleForcee() || lecteur.vitaleOuAutreCartePresente()) {
                lecteurVitale = lecteur;
            } else if (lecteurCPS == null) {
                lecteurCPS = lecteur;
            } else if (lecteurVitale == null) {
                lecteurVitale = lecteur;
            }

        }
        // With one reader, or no Vitale match, a single reader serves both roles, which
        // getRessourceLecteur reports as resource 1 for VITALE.
        if (lecteurVitale == null) {
            lecteurVitale = lecteurCPS;
        }
    }

    /**
     * Re-reads the configured mode and the readers even when data is already loaded.
     */
    public void reload() throws ExceptionMelmevan {
        init();
    }

    /**
     * -- (re)creer le fichier ini PCSC par defaut
     */
    public void resetPCSCIni() throws ExceptionMelmevan {
        // backup must run before createData(0). It counts readers from the data still in memory
        // and copies the file only when that count is above zero, which it never would be after
        // the reset.
        pcsciniFile = createIniFile();
        backup();
        createData(0);
        // A reflection failure while syncing or writing is printed and swallowed, so the method
        // returns normally with the in-memory data reset.
        try {
            pcsciniFile.synchronizeFromData();
            pcsciniFile.writeFile();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the cached file object when there is one and does not store a new one, so callers
     * assign the result to pcsciniFile themselves. The parent directory is created when the file
     * is missing so a later write has somewhere to go.
     */
    private IniFile<LecteurPCSCIni> createIniFile() throws ExceptionMelmevan {
        if (pcsciniFile == null) {
            File iniPath = new LoadConfig().getPCSCIniFile();
            if (!iniPath.exists()) {
                iniPath.getParentFile().mkdirs();
            }
            return FileManager.getInstance().createIniFile(new FileAccesseur(iniPath.getPath()), LecteurPCSCIni.class);
        }
        return pcsciniFile;
    }

    /**
     * Copies the current ini to a sibling file with .old appended to its name, but only when the
     * file exists and the loaded data lists at least one reader. A failure to count or to copy is
     * printed, not thrown.
     */
    private void backup() throws ExceptionMelmevan {
        IniFile<LecteurPCSCIni> iniFile = createIniFile();
        if (!iniFile.getAccesseur().exist()) {
            return;
        }
        File iniPath = new File(iniFile.getAccesseur().getName());
        int nblecteur = 0;
        // nblecteur may load the data first, through getPCSCIni.
        try {
            nblecteur = nblecteur();
        } catch (ExceptionMelmevan e) {
            e.printStackTrace();
        }
        if (nblecteur > 0) {
            try {
                FileTool.copyFile(iniPath, new File(iniPath.getParent(), iniPath.getName() + ".old"));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies the .old file back over the ini. Returns quietly when no file object exists yet or no
     * .old copy is present, and prints copy errors.
     */
    private void restore() throws ExceptionMelmevan {
        if (pcsciniFile == null) {
            return;
        }
        File iniPath = new File(pcsciniFile.getAccesseur().getName());
        File old = new File(iniPath.getParent(), iniPath.getName() + ".old");
        if (!old.exists()) {
            return;
        }
        try {
            FileTool.copyFile(old, iniPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private Pkcs11Manager getCryptolib() throws ExceptionMelmevan {
        return AssertionIniManager.getInstance().getCryptolib();
    }

    /**
     * Built once from the ini file path, then reused by every detection and CPS check.
     */
    private CPSProperties getCPSInfoProperties() throws ExceptionMelmevan {
        if (cpsInfoProperties == null) {
            cpsInfoProperties = new CPSProperties(new File(createIniFile().getAccesseur().getName()));
        }
        return cpsInfoProperties;
    }

    /**
     * Always empties the ini first, keeping a .old copy when it had readers. In SSV_AUTO mode it
     * then builds two default readers in memory, passes them to GALSS and returns an empty array.
     * Otherwise it lists live readers, applies them to both roles and returns the raw list.
     */
    public LecteurCPSResultat[] detectionLecteurs() throws ExceptionMelmevan {
        resetPCSCIni();

        if (getMode() == DETECT_MODE.SSV_AUTO) {
            createData(2);
            GalssManager.getInstance().createGalssPCSC(lecteurCPS, lecteurVitale);
            return new LecteurCPSResultat[0];
        }
        DetectionLecteurCPS detect = new DetectionLecteurCPS(getCryptolib(), getCPSInfoProperties());
        detect.setLogFile(lf);
        LecteurCPSResultat[] resultat = detect.listeLecteurs();
        detectRessources(resultat, RESSOURCE_LOGIQUE.CPS, RESSOURCE_LOGIQUE.VITALE);
        return resultat;
    }

    @Override
    public void detectRessources(RESSOURCE_LOGIQUE... cartes) throws ExceptionMelmevan {
        // Runs the internal variant with lecCPS true, so in the manual CPS check an empty reader
        // list raises an error.
        _detectRessources(true, cartes);
    }

    /**
     * In MANUAL mode, when only CPS is asked for and the lab CPS settings load, it checks the lab
     * card directly instead of running the general detection. lecCPS is passed to the settings
     * loader and, when true, makes an empty reader list an error.
     */
    public void _detectRessources(boolean lecCPS, RESSOURCE_LOGIQUE... cartes) throws ExceptionMelmevan {
        if (getMode() == DETECT_MODE.MANUAL && cartes.length == 1 && cartes[0] == RESSOURCE_LOGIQUE.CPS) {
            if (getCPSInfoProperties().load(lecCPS)) {
                if (getCPSInfoProperties().hasProperties()) {
                    LecteurPCSC oldLecteurCPS = lecteurCPS;
                    DetectionLecteurCPS detect = new DetectionLecteurCPS(getCryptolib(), getCPSInfoProperties());
                    detect.setLogFile(lf);
                    LecteurCPSResultat[] resultats = detect.listeLecteurs();
                    // Only the first reader holding a CPS is compared, because of the break. An
                    // update is needed when no CPS reader was known, when the location or trimmed
                    // name differs, or when changementCPS reports a change.
                    boolean majLecteur = false;
                    for (LecteurCPSResultat resultat : resultats) {
                        if (resultat.cpsPresente()) {
                            LecteurPCSC newLecteurCPS = resultat.getLecteur();
                            majLecteur = oldLecteurCPS == null
                                    || compareLecteur(oldLecteurCPS, newLecteurCPS) != 0
                                    || oldLecteurCPS.changementCPS(newLecteurCPS);
                            break;
                        }
                    }
                    if (majLecteur) {
                        // Clearing both roles makes sure detectRessources does not stop at its
                        // no-search test, since a null CPS reader always forces a new search.
                        lecteurVitale = null;
                        lecteurCPS = null;
                        detectRessources(resultats, RESSOURCE_LOGIQUE.CPS, RESSOURCE_LOGIQUE.VITALE);
                    }
                    // An empty list fails only when lecCPS is true; checkLecteur passes false so
                    // it can probe for new readers without this error.
                    if (lecCPS && resultats.length == 0) {
                        lecteurCPS = null;
                        String infoCarte = getCPSInfoProperties().getInfoString();
                        throw new PCSCManagerException("Carte CPS du laboratoire non detectée ( " + infoCarte + "). " +
                                "Introduire la CPS dans le lecteur ou mettre à jour le paramétrage de la CPS du laboratoire.", null);
                    }
                    // Returns here, so the general detection below never runs once lab card
                    // settings are present.
                    getCPSInfoProperties().registerOpCPS();
                    return;
                }
                // When the settings loaded but are empty, the operation is recorded only if a CPS
                // reader is known, and the general detection still runs.
                if (lecteurCPS != null) {
                    getCPSInfoProperties().registerOpCPS();
                }
            }
        }
        detectRessources(null, cartes);
    }

    public void detectRessources(LecteurCPSResultat[] resultat, RESSOURCE_LOGIQUE... cartes) throws ExceptionMelmevan {
        // Loads the data if needed, since the candidate comparison and createDefault below use
        // pcscini and the current readers.
        getPCSCIni();
        if (getMode() == DETECT_MODE.SSV_AUTO) {
            return;
        }

        // Outside MANUAL mode a search always happens. In MANUAL mode it happens only when no CPS
        // reader is known, or when VITALE is requested while it is the same object as the CPS
        // reader. An empty cartes list in MANUAL mode returns here.
        boolean nouvelleRecherche = getMode() != DETECT_MODE.MANUAL;
        for (RESSOURCE_LOGIQUE carte : cartes) {
            nouvelleRecherche |= lecteurCPS == null;
            nouvelleRecherche |= carte == RESSOURCE_LOGIQUE.VITALE && lecteurVitale == lecteurCPS;
        }
        if (!nouvelleRecherche) {
            return;
        }
        //detection des lecteurs
        boolean update = false;

        // Without a supplied list, a fresh detection runs here without a log file set.
        if (resultat == null) {
            DetectionLecteurCPS detect = new DetectionLecteurCPS(getCryptolib(), getCPSInfoProperties());
            resultat = detect.listeLecteurs();
        }
        LecteurPCSC candidatCPS = null, candidatVitale = null;
        int nbCPS = 0;//nb lecteurs avec carte cps
        // A second reader holding a CPS raises an error, so nbCPS ends as 0 or 1.
        for (LecteurCPSResultat lecteur : resultat) {
            if (lecteur.cpsPresente()) {
                if (candidatCPS != null) {
                    throw new PCSCManagerException("Détection CPS:  Vous devez retirer une des cartes CPS du lecteur", null);
                }
                candidatCPS = lecteur.getLecteur();
                nbCPS++;
            }
        }

        // Each VITALE entry in cartes runs the Vitale detection again on the same list; the last
        // non-null result wins.
        for (RESSOURCE_LOGIQUE carte : cartes) {
            if (carte == RESSOURCE_LOGIQUE.VITALE) {

                LecteurCPSResultat lecteur = new DetectionLecteurVitale().detectionVitale(resultat);
                if (lecteur != null) {
                    candidatVitale = lecteur.getLecteur();
                }
            }
        }
        // This only acts when no reader holds a CPS; the first reader in the list then becomes the
        // CPS candidate.
        for (LecteurCPSResultat lecteur : resultat) {//tous les autres lecteurs où il n'y a pas de CPS
            if (!lecteur.cpsPresente()) {
                if (candidatCPS == null) {
                    candidatCPS = lecteur.getLecteur();
                }
            }
        }
        LecteurPCSC[] defaultLecteurVitaleCPS = null;
        // The readers sharing the longest name prefix with the CPS candidate are kept as default
        // Vitale readers. The first of them becomes the Vitale candidate when the Vitale detection
        // found none.
        if (candidatCPS != null) {
            defaultLecteurVitaleCPS = searchDefaultLecteurVitale(candidatCPS, resultat);
            candidatVitale = candidatVitale == null && defaultLecteurVitaleCPS.length > 0 ? defaultLecteurVitaleCPS[0] : candidatVitale;
        }
        // Nothing is rewritten when both candidates match the current readers; an empty cartes
        // list also leaves update false.
        for (RESSOURCE_LOGIQUE carte : cartes) {
            update |= compareLecteur(candidatCPS, lecteurCPS) != 0;
            update |= carte == RESSOURCE_LOGIQUE.VITALE && compareLecteur(candidatVitale, lecteurVitale) != 0;
        }
        if (!update) {
            return;
        }
        // A missing candidate keeps the current reader, and a Vitale candidate equal to the CPS
        // one is dropped, so nblecteur is 0, 1 or 2.
        candidatCPS = candidatCPS == null ? lecteurCPS : candidatCPS;
        candidatVitale = candidatVitale == null ? lecteurVitale : candidatVitale;
        if (compareLecteur(candidatCPS, candidatVitale) == 0) {
            candidatVitale = null;
        }
        int nblecteur = candidatCPS != null ? 1 : 0;
        nblecteur += candidatVitale != null ? 1 : 0;

        // The rebuilt list has room for at least every detected reader. It is filled in order:
        // CPS, Vitale, the other default Vitale readers, then the remaining detected readers while
        // slots are left.
        int nbRessourceLecteur = Math.max(nblecteur, resultat.length);
        pcscini.createDefault(nbRessourceLecteur);
        int nbLecteur = 0;
        if (candidatCPS != null) {
            pcscini.sectionPCSC.lecteurPCSC[nbLecteur++] = candidatCPS;
        }
        if (candidatVitale != null) {
            pcscini.sectionPCSC.lecteurPCSC[nbLecteur++] = candidatVitale;
        }
        if (defaultLecteurVitaleCPS != null) {
            for (LecteurPCSC lecteur : defaultLecteurVitaleCPS) {
                if (candidatVitale == null || compareLecteur(candidatVitale, lecteur) != 0) {
                    pcscini.sectionPCSC.lecteurPCSC[nbLecteur++] = lecteur;
                }
            }
        }
        // Example: R1 holds a CPS; R2 holds none and shares a 9-character name prefix with R1; R3
        // shares none; the Vitale detection returns null. R2 is the only default and becomes the
        // Vitale candidate. The size is max(2, 3) = 3, the slots become R1, R2, R3, and
        // nbRessourceVitale = 3 - 1 = 2. If R2 reports no Vitale or other card, this loop forces
        // it to the Vitale type.
        int nbRessourceVitale = nbRessourceLecteur - nbCPS;
        for (LecteurCPSResultat lecteur : resultat) {
            if (candidatCPS == null || compareLecteur(candidatCPS, lecteur.getLecteur()) != 0) {
                if (!(candidatVitale != null && compareLecteur(candidatVitale, lecteur.getLecteur()) == 0)) {
                    if (defaultLecteurVitaleCPS == null || !equalsInArray(lecteur.getLecteur(), defaultLecteurVitaleCPS)) {
                        if (nbLecteur < nbRessourceLecteur) {
                            pcscini.sectionPCSC.lecteurPCSC[nbLecteur++] = lecteur.getLecteur();
                        }
                    }
                } else if (nbRessourceVitale > 1 && !lecteur.vitaleOuAutreCartePresente()) {
                    lecteur.getLecteur().forcerTypeVitale(true);
                }

            }
        }
        // Reflection errors while writing are printed, not thrown, and the reload below still
        // runs.
        try {
            pcsciniFile.synchronizeFromData();
            pcsciniFile.writeFile();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        // After the ini is written, reload re-reads the data and runs assignLecteurs again, so
        // GALSS gets the new readers.
        reload();
        // GALSS is updated only when at least one of the two roles was filled.
        if (nblecteur > 0) {
            GalssManager.getInstance().createGalssPCSC(lecteurCPS, lecteurVitale);
        }
        // The printed count is the slot total, not the number of readers found holding cards.
        System.out.println("fin detection - PCSC : " + nbRessourceLecteur + " trouves");
        System.out.println(pcscini.sectionPCSC.toString());
    }

    /**
     * recherche parmi les lecteurs sans CPS, ceux qui ont le prefixe commun le
     * plus long avec le lecteur CPS selectionne.
     */
    private LecteurPCSC[] searchDefaultLecteurVitale(LecteurPCSC candidatCPS, LecteurCPSResultat[] resultat) {
        // Readers holding a CPS, and the candidate itself, are skipped. With none left the result
        // is empty.
        List<LecteurPCSC> lstVitale = new ArrayList<LecteurPCSC>();
        // Starting at -1 keeps the first eligible reader even with no common prefix. A longer
        // prefix clears the list and an equal one adds to it, so every tie is returned in
        // detection order.
        int maxl = -1;
        for (LecteurCPSResultat lecteur : resultat) {
            if (!lecteur.cpsPresente() && compareLecteur(candidatCPS, lecteur.getLecteur()) != 0) {
                String commonp = StringUtils.longestCommonPrefix(candidatCPS.nomLecteur, lecteur.getLecteur().nomLecteur);
                if (commonp.length() >= maxl) {
                    if (commonp.length() > maxl) {
                        maxl = commonp.length();
                        lstVitale.clear();
                    }
                    lstVitale.add(lecteur.getLecteur());
                }
            }

        }
        return lstVitale.toArray(new LecteurPCSC[lstVitale.size()]);
    }

    /**
     * On compare l'emplacement puis le nom du lecteur (trimé)
     *
     * @return 0 si les deux lecteurs sont identiques
     */
    private int compareLecteur(LecteurPCSC lecteur1, LecteurPCSC lecteur2) {
        // Nulls sort first and two nulls are equal; a non-null first reader against null gives 1.
        // Otherwise the difference of locations decides (for example, 2 and 0 give 2), and equal
        // locations fall back to comparing names with surrounding spaces removed.
        if (lecteur1 == null) {
            return lecteur2 == null ? 0 : -1;
        }
        if (lecteur2 == null) {
            return lecteur1 == null ? 0 : 1;
        }
        int n = lecteur1.emplacement - lecteur2.emplacement;
        if (n != 0) {
            return n;
        }
        return lecteur1.nomLecteur.trim().compareTo(lecteur2.nomLecteur.trim());
    }

    /**
     * Matches by location and trimmed name through compareLecteur rather than by equals.
     */
    private boolean equalsInArray(LecteurPCSC lecteur1, LecteurPCSC[] lecteurs) {
        for (LecteurPCSC lecteur2 : lecteurs) {
            if (compareLecteur(lecteur1, lecteur2) == 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void checkLecteur(int numLecteur) throws ExceptionMelmevan {
        //numLecteur index 1
        if (numLecteur > nblecteur()) {
            //detection de nouveau lecteur inseré
            _detectRessources(false, RESSOURCE_LOGIQUE.CPS);
        }

        // Numbers are 1-based. The count is read again after the possible CPS-only detection
        // above, so a newly found reader makes its number valid. For example, 3 with still 2
        // readers throws, and 0 throws without any detection having run.
        if (numLecteur < 1 || numLecteur > nblecteur()) {
            throw new IdentifiantInconnuException("Lecteur " + numLecteur + " inconnu", null, 1);
        }

    }

    /**
     * Returns PC/SC for any resource number.
     */
    public RESSOURCE_PROTOCOLE getRessourceProtocole(int numRessource) throws ExceptionMelmevan {
        return RESSOURCE_PROTOCOLE.PCSC;
    }

    @Override
    public int getRessourceLecteur(int lecteur, RESSOURCE_LOGIQUE ressourceLogique) throws ExceptionMelmevan {
        // The result depends only on the role. CPS maps to 1 when a CPS reader is known and 0
        // otherwise. VITALE maps to 1 when it is the same reader as CPS (two nulls count as the
        // same) and 2 otherwise. Any other role gives 0.
        switch (ressourceLogique) {
        case CPS:
            return lecteurCPS == null ? 0 : 1;
        case VITALE:
            return compareLecteur(lecteurCPS, lecteurVitale) == 0 ? 1 : 2;
        }
        return 0;
    }

    @Override
    public String getNomRessource(int ressource, RESSOURCE_LOGIQUE ressourceLogique) throws ExceptionMelmevan {
        // SSV_AUTO gives an empty name. Otherwise, an unset role, or any role other than CPS,
        // VITALE or LOGICIEL, falls back to its logical name, and a set role returns the
        // configured name untrimmed.
        if (getMode() == DETECT_MODE.SSV_AUTO) {
            return "";
        }
        LecteurPCSC lecteurPCSC = null;
        switch (ressourceLogique) {
        case LOGICIEL:
            return "";
        case CPS:
            lecteurPCSC = lecteurCPS;
            break;
        case VITALE:
            lecteurPCSC = lecteurVitale;
            break;
        }
        if (lecteurPCSC == null) {
            return ressourceLogique.getNomLogique();
        }
        return lecteurPCSC.nomLecteur;
    }

    @Override
    public String getNomLecteur(int ressource, RESSOURCE_LOGIQUE ressourceLogique) throws ExceptionMelmevan {
        if (getMode() == DETECT_MODE.SSV_AUTO) {
            // Lists live readers without the CPS settings. For CPS the last reader holding a CPS
            // wins; for VITALE it is simply the last reader listed. When none matches, the
            // fallback below returns an empty name, since the mode is still SSV_AUTO.
            DetectionLecteurCPS detect = new DetectionLecteurCPS(getCryptolib());
            LecteurPCSC lecteurPCSC = null;
            for (LecteurCPSResultat lecteurResultat : detect.listeLecteurs()) {
                switch (ressourceLogique) {
                case CPS:
                    if (lecteurResultat.cpsPresente()) {
                        lecteurPCSC = lecteurResultat.getLecteur();
                    }
                    break;
                case VITALE:
                    lecteurPCSC = lecteurResultat.getLecteur();
                    break;
                } // esac
            }
            if (lecteurPCSC != null) {
                return lecteurPCSC.nomLecteur.trim();
            }
        }
        return getNomRessource(ressource, ressourceLogique);
    }

    @Override
    public String lecteurInfo() throws ExceptionMelmevan {
        // Needs the data loaded first, since it reads pcscini without calling getPCSCIni.
        return pcscini.toString();
    }

    public int filtreNbLecteur(FILIERE_SSV filiereSelection) throws ExceptionMelmevan {
        // Returns the full reader count for any filière.
        return nblecteur();
    }
}
