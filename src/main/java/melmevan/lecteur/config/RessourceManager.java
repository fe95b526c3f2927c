/*
 * Process-wide reader facade that picks between the GALSS and PC/SC managers and forwards the
 * IRessourceLecteur calls to the chosen one. getProtocole makes the choice lazily by running
 * loadInternal when protocole is null. loadInternal reads the reader config from the ModSSV ini,
 * sets delegate to GalssManager or PCSCManager and records the protocol. reload clears the cached
 * config and forces a fresh choice; most forwarding methods resolve first, then call delegate.
 */
package melmevan.lecteur.config;

import melmevan.exception.ExceptionMelmevan;
import melmevan.lecteur.ini.SectionConfigLecteur;
import melmevan.service.IRessourceLecteur;
import melmevan.util.EnumUtil;

public class RessourceManager implements IRessourceLecteur {

    /**
     * Null means not yet resolved. getProtocole treats null as the trigger for loadInternal, so a
     * load that leaves it null is repeated on the next resolving call.
     */
    IRessourceLecteur.RESSOURCE_PROTOCOLE protocole;

    private static RessourceManager INSTANCE = null;

    /**
     * Cached reader config. Whenever this is null, a new LoadConfig reads it from disk.
     */
    ModSSVINI modSSVIni;

    IRessourceLecteur delegate;

    private RessourceManager() {
    }

    public static synchronized RessourceManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new RessourceManager();
        }
        return INSTANCE;
    }
    
    public void checkConfig() throws ExceptionMelmevan {
    }

    public boolean usePCSC() throws ExceptionMelmevan {
        if (getProtocole() == IRessourceLecteur.RESSOURCE_PROTOCOLE.PCSC) {
            return true;
        }
        return false;
    }

    public boolean usePSS() throws ExceptionMelmevan {
        if (getProtocole() == IRessourceLecteur.RESSOURCE_PROTOCOLE.PSS) {
            return true;
        }
        return false;
    }

    private ModSSVINI getModSSVIni() throws ExceptionMelmevan {
        if (modSSVIni == null) {
            modSSVIni = new LoadConfig().getModSSVIni().getData();
        }
        return modSSVIni;
    }

    public void reload() throws ExceptionMelmevan {
        loadInternal(true);
    }
    
    /**
     * Clears protocole and delegate before choosing, so nothing from an earlier choice carries
     * over. When EnumUtil gives null for the filière, AUTO is used. Detect mode GALSS_INI
     * overrides any filière with GALSS.
     */
    private void loadInternal(boolean reload) throws ExceptionMelmevan {
        protocole = null;
        delegate = null;
        if (reload) { // récupérer les infos du lecteur depuis l'INI
            modSSVIni = null;
        }
        SectionConfigLecteur configSSV = getModSSVIni().getConfigSSV();
        IRessourceLecteur.FILIERE_SSV filiere = EnumUtil.getEnumValue(IRessourceLecteur.FILIERE_SSV.class, configSSV.getFiliere());
        if (filiere == null) {
            filiere = IRessourceLecteur.FILIERE_SSV.AUTO;
        }
        
        DETECT_MODE mode = EnumUtil.getEnumValue(DETECT_MODE.class, configSSV.getDetectMode());
        if (mode==DETECT_MODE.GALSS_INI) {
            filiere = IRessourceLecteur.FILIERE_SSV.GALSS;
        }
        
        switch (filiere) {
        // AUTO tries GALSS first and keeps it only when it reports PSS. Otherwise, for example
        // with no GALSS reader or a PCSC protocol reported by GALSS, delegate is cleared and PC/SC
        // is loaded.
        case AUTO:
            loadGalss(reload);
            if (protocole==IRessourceLecteur.RESSOURCE_PROTOCOLE.PSS) {
                return;
            }
            delegate = null;
            loadPCSC(reload);
            break;
        case PCSC:
            loadPCSC(reload);
            break;
        case GALSS:
            // loadGalss assigns delegate before reading the GALSS ini, so the count below is asked
            // of GalssManager even when that read failed. A count above zero with no protocol from
            // GALSS leaves protocole null.
            loadGalss(reload);
            // Aucun lecteur détecté par le GALSS : forcer le protocole PSS
            if (delegate.nblecteur()==0) {
            	protocole = IRessourceLecteur.RESSOURCE_PROTOCOLE.PSS;
            }
            break;
        }
    }
    
    /**
     * Always ends with protocole set to PCSC. A failing getPCSCIni is answered with resetPCSCIni
     * instead of propagating, and a reload then re-reads the reader data.
     */
    private void loadPCSC(boolean reload) throws ExceptionMelmevan {
        PCSCManager pcsc = PCSCManager.getInstance();
        delegate = pcsc;
        try {
            pcsc.getPCSCIni();
        } catch (ExceptionMelmevan e) {
            pcsc.resetPCSCIni();
        }
        if (reload) { // récupérer les infos du lecteur depuis l'INI
            pcsc.reload();
        }
        protocole = IRessourceLecteur.RESSOURCE_PROTOCOLE.PCSC;
    }
    /**
     * A failing GALSS ini is printed and skips both the reload and the count, leaving protocole
     * null. Otherwise the protocol of resource 1 is taken when at least one reader is reported.
     */
    private void loadGalss(boolean reload) throws ExceptionMelmevan {
        GalssManager galss = GalssManager.getInstance();
        delegate = galss;
        
        try {
            galss.getGalssIni();
        } catch (ExceptionMelmevan e) {
            e.printStackTrace();
            galss = null;
        }
        if (galss != null) {
            if (reload) { // récupérer les infos du lecteur depuis l'INI
                galss.reloadGalss();
            }
            int nbLecteur = galss.nblecteur();
            if (nbLecteur > 0) {
                protocole = galss.getRessourceProtocole(1);
            }
            
        }
    }
    
    @Override
    public int nblecteur() throws ExceptionMelmevan {
        this.getProtocole();
        return delegate.nblecteur();
    }

    private IRessourceLecteur.RESSOURCE_PROTOCOLE getProtocole() throws ExceptionMelmevan {
        if (protocole == null) {
            loadInternal(false);
        }
        return protocole;
    }

    /**
     * Resolves first; the two name getters do not, so an earlier resolving call must have set delegate.
     */
    @Override
    public String lecteurInfo() throws ExceptionMelmevan {
        getProtocole();
        return delegate.lecteurInfo();
    }

    @Override
    public void detectRessources(IRessourceLecteur.RESSOURCE_LOGIQUE... ressource) throws ExceptionMelmevan {
        getProtocole();
        delegate.detectRessources(ressource);
    }

    @Override
    public void checkLecteur(int lecteur) throws ExceptionMelmevan {
        getProtocole();
        delegate.checkLecteur(lecteur);
    }

    /**
     * numRessource is ignored: the single resolved protocol is returned for any number.
     */
    public RESSOURCE_PROTOCOLE getRessourceProtocole(int numRessource) throws ExceptionMelmevan {
        getProtocole();
        return protocole;
    }

    @Override
    public int getRessourceLecteur(int lecteur, IRessourceLecteur.RESSOURCE_LOGIQUE ressourceLogique) throws ExceptionMelmevan {
        getProtocole();
        return delegate.getRessourceLecteur(lecteur, ressourceLogique);
    }

    @Override
    public String getNomRessource(int ressource, IRessourceLecteur.RESSOURCE_LOGIQUE ressourceLogique) throws ExceptionMelmevan {
        return delegate.getNomRessource(ressource, ressourceLogique);
    }

    @Override
    public String getNomLecteur(int ressource, IRessourceLecteur.RESSOURCE_LOGIQUE ressourceLogique) throws ExceptionMelmevan {
        return delegate.getNomLecteur(ressource, ressourceLogique);
    }

    /**
     * A null selection returns the plain count. PCSC keeps the count only under the PCSC protocol,
     * GALSS keeps it only under PSS, and any other selection keeps it unchanged. For example, PSS
     * with 2 readers and selection PCSC gives 0.
     */
    public int filtreNbLecteur(IRessourceLecteur.FILIERE_SSV filiereSelection) throws ExceptionMelmevan {
        int nblecteur = nblecteur();
        if (filiereSelection != null) {
            IRessourceLecteur.RESSOURCE_PROTOCOLE protocole = getRessourceProtocole(0);
            switch (filiereSelection) {
            case PCSC:
                nblecteur = protocole == IRessourceLecteur.RESSOURCE_PROTOCOLE.PCSC ? nblecteur : 0;
                break;
            case GALSS:
                nblecteur = protocole == IRessourceLecteur.RESSOURCE_PROTOCOLE.PSS ? nblecteur : 0;
                break;
            default:
                break;
            }
        }
        return nblecteur;
    }

}
