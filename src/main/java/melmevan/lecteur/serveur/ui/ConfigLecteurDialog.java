/*
 * A modal SWT dialog that picks the channel the SSV layer uses for card readers (AUTO, PCSC or
 * GALSS) and whether SSV detects PC/SC readers itself. It also runs reader searches and drives the
 * GALSS service. runConfigLecteurDialog builds the dialog from an IConfigLecteur and opens it.
 * Afterwards it reads configChanged, ressourceChanged and reloadPCSC to decide whether to save,
 * restore the GALSS ini backup and reload. Reader counts come from runnables that write a text
 * file, which responseEvent parses into nbLecteur, nbLecteurPSS and nbLecteurPCSC.
 * interneValidation turns those counts and the changeMap snapshot into status-bar text and an
 * Etat.
 */
package melmevan.lecteur.serveur.ui;

import melmevan.core.Console;
import melmevan.core.launch.listener.UIServiceClient;
import melmevan.detection.RessourceLecteurResultat;
import melmevan.document.IDocument;
import melmevan.exception.ExceptionMelmevan;
import melmevan.filemanager.ini.IniFile;
import melmevan.filemanager.log.info.LogInfo;
import melmevan.lecteur.config.GalssManager;
import melmevan.lecteur.config.LoadConfig;
import melmevan.lecteur.serveur.configuration.ConfigRessourceLecteur;
import melmevan.lecteur.ini.SectionConfigLecteur;
import melmevan.lecteur.ui.config.IConfigLecteur;
import melmevan.lecteur.ui.constante.ILecteurUIConstante;
import melmevan.lecteur.ui.constante.ILecteurUIConstante.LECTEUR_EVENT;
import melmevan.listener.Etat;
import melmevan.listener.IChangementListener;
import melmevan.listener.IValidationListener;
import melmevan.listener.element.IValue;
import melmevan.service.IRessourceLecteur;
import melmevan.service.IRessourceLecteur.FILIERE_SSV;
import melmevan.structure.GalssINI;
import melmevan.structure.LecteurPCSCIni;
import melmevan.time.TimeManager;
import melmevan.ui.dialog.DialogMessage;
import melmevan.ui.dialog.DialogMessage.MessageType;
import melmevan.ui.dialog.DialogUtil;
import melmevan.ui.dialog.SplashWait;
import melmevan.util.ByteArray;
import melmevan.util.EnumUtil;
import melmevan.util.StringUtils;
import melmevan.util.file.FileTool;
import melmevan.util.param.IEnumValue;
import melmevan.util.uid.IUid;
import melmevan.util.uid.WidgetArgument;
import melmevan.util.uid.WidgetArgumentValue;
import melmevan.widget.DialogNotification;
import melmevan.widget.GroupNotification;
import melmevan.widget.label.ButtonWidget;
import melmevan.widget.label.ComboLabel;
import melmevan.widget.label.RadioLabel;
import melmevan.widget.label.WidgetFactory;
import melmevan.widget.label.WidgetLabel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class ConfigLecteurDialog extends DialogNotification<IDocument> {

	// Constantes

	private static final int DLG_OFFSET_LABEL_W = 50;

	/**
	 * Height and width offsets handed to resizeBounds by resizeDlg.
	 */
	private static final int DLG_OFFSET_H = 100;

	private static final int DLG_OFFSET_W = 150;

	/**
	 * Output file that the -nblec runnable writes and initNbLecteur reads back, once per filière.
	 */
	private static final String NBLEC_TXT = "nblec.txt";

	/**
	 * Output file that the -configure runnable writes and rechercher reads back.
	 */
	private static final String RESSOURCE_LECTEUR_TXT = "ressourceLecteur.txt";

	private static final String TITRE_CONFIGURATION_DES_LECTEURS_PCSC = "Configuration des lecteurs PC/SC";

	private static final String TITRE_DETECTION_DES_LECTEURS = "Detection des Lecteurs";

	private static final String ATTENTE_RECHERCHE_DES_LECTEURS = "Recherche des lecteurs...";

	private static final String TITRE_CONFIGURATION_DU_GALSS = "Configuration du GALSS";
	
	private static final String STATUS_AUCUN_LECTEUR_CONFIGURE = "Aucun lecteur configuré";

	private static final String STATUS_AUCUN_EMPLACEMENT_CONFIGURE = "Aucun emplacement configuré";
	
	private static final String STATUS_LECTEURS_CONFIGURES = " lecteur(s) configuré(s)";
	
	private static final String STATUS_EMPLACEMENTS_CONFIGURES = " emplacement(s) configuré(s)";
	
	private static final String STATUS_INSTALLATION_DU_GALSS_NON_TROUVEE = "Installation du GALSS non trouvée";
	
	public static final WidgetArgument WA_BT_RECHERCHER = new WidgetArgument("Rechercher", 150, "BT_RECHERCHER",
			WidgetArgument.Type.button);

	/**
	 * Combo choices in display order; each value's "CodeOfficiel" is what filiere() maps back to a
	 * FILIERE_SSV.
	 */
	public static final WidgetArgument WA_TYPE_LECTEUR = new WidgetArgument("Type Lecteur", 120, "COMBO_TYPE_LECTEUR",
			WidgetArgument.Type.Combo)
			.setWidgetArgumentValue(new IEnumValue[] {
					IRessourceLecteur.FILIERE_SSV.AUTO,
					IRessourceLecteur.FILIERE_SSV.PCSC,
					IRessourceLecteur.FILIERE_SSV.GALSS
			});

	/**
	 * Order matters: readConfigRessource selects index 0 ("true") when detect-auto is stored as on
	 * and index 1 ("false") otherwise.
	 */
	public static final WidgetArgumentValue WA_DETECT_AUTO_VALUES[] = {
			new WidgetArgumentValue("Oui", "true"),
			new WidgetArgumentValue("Non (Utiliser la configuration PCSC)", "false")
	};

	public static final WidgetArgument WA_PCSC_DETECTION_AUTO = new WidgetArgument("Détection automatique par les SSV",
			200, "RADIO_DETECTION_AUTO", WidgetArgument.Type.Radio)
			.setWidgetArgumentValue(WA_DETECT_AUTO_VALUES)
			.setResizeWidth(true).setWidthWidget(50)
			;

	public static final WidgetArgument WA_BT_PCSC_AFFICHER = new WidgetArgument("Afficher", 50, "BT_AFFICHER_PCSC",
			WidgetArgument.Type.button);

	public static final WidgetArgument WA_BT_GALSS_AFFICHER = new WidgetArgument("Afficher", 50, "BT_AFFICHER_GALSS",
			WidgetArgument.Type.button)
			.setWidthWidget(100)
			;

	public static final WidgetArgument WA_BT_GALSS_DEMARRER = new WidgetArgument("Demarrer", 50, "BT_DEMARRER_GALSS",
			WidgetArgument.Type.button)
			.setWidthWidget(100)
			;

	public static final WidgetArgument WA_BT_GALSS_ARRETER = new WidgetArgument("Arrêter", 50, "BT_ARRETER_GALSS",
			WidgetArgument.Type.button)
			.setWidthWidget(100)
			;

	public static final WidgetArgument WA_BT_GALSS_RECHARGER = new WidgetArgument("Recharger", 50, "BT_RECHARGER_GALSS",
			WidgetArgument.Type.button)
			.setWidthWidget(100)
			;
	
	/**
	 * Steps run in order after the dialog closes: save when OK changed the section, then restore
	 * the GALSS backup, then reload when either a search ran or PC/SC reload was confirmed. The
	 * shell, passed in or created here, is disposed at the end.
	 */
	public static void runConfigLecteurDialog(Shell shell, IConfigLecteur configLecteur) throws ExceptionMelmevan {
		if (shell == null) {
			shell = new Shell();
		}
		ConfigLecteurDialog ld = new ConfigLecteurDialog(shell, configLecteur);
		configLecteur.configureDialog(ld);
		int r = ld.open(true);
		if (ld.configChanged()) {
			configLecteur.saveConfigLecteur();
		}
		if (ld.ressourceChanged()) {
			// After OK this does nothing, because okPressed empties backupGalss. After a cancel
			// that followed a search, it puts back the GALSS ini saved when the dialog opened.
			ld.restoreGalssIni();
		}
		if (ld.reloadPCSC() || ld.ressourceChanged()) {
			configLecteur.reloadConfigLecteur();
		}
		Console.printTest(Integer.toString(r));
		shell.dispose();
	}

	private GroupNotification<IDocument> groupLecteur;

	private GroupNotification<IDocument> groupGalss;

	private GroupNotification<IDocument> groupPCSC;

	/**
	 * Its "CodeOfficiel" value is the selected filière; filiereSelection reads it back.
	 */
	ComboLabel typeLecteur;

	/**
	 * Holds "true" or "false" from WA_DETECT_AUTO_VALUES; ssvAuto parses it.
	 */
	RadioLabel radioDetectionAuto;

	ButtonWidget btnRechercheLecteur;

	ButtonWidget btnAfficherPCSC;

	ButtonWidget btnAfficherGalss;

	ButtonWidget btnDemarrerGalss;

	ButtonWidget btnArreterGalss;

	ButtonWidget btnRechargerGalss;

	private Image image;

	/**
	 * Only attached in createContents, so addCloseListener must be called before the dialog is
	 * opened.
	 */
	Listener closeListener;

	/**
	 * When null, signalEvent returns 1 and callback falls back to direct GalssManager calls.
	 */
	UIServiceClient clientHandler;

	/**
	 * Stored reader section; it must be set before opening, since readConfigRessource reads it and
	 * writeConfigRessource updates it.
	 */
	SectionConfigLecteur oldConfig;

	/**
	 * Set by writeConfigRessource when OK changed the filière or the detect-auto flag.
	 */
	boolean writeConfig;

	/**
	 * True only when the GALSS server path existed and a backup was taken; it enables the GALSS
	 * buttons and lets ValidationFiliere accept GALSS.
	 */
	boolean installGalss;

	boolean reloadPCSC;

	IConfigLecteur configLecteur;

	/**
	 * Suffix given to GalssManager for backup and restore; an empty value means there is nothing
	 * to restore.
	 */
	String backupGalss;

	/**
	 * Widget values recorded when the counts were last computed, keyed by widget uid; changeMap()
	 * compares against it.
	 */
	Map<IUid, String> changeMap = new HashMap<>();

	int nbLecteur;

	int nbLecteurPSS;

	int nbLecteurPCSC;

	/**
	 * Number of searches run in this dialog; any search makes ressourceChanged true.
	 */
	int nbRech;

	SplashWait splashWait;

	/**
	 * A failure to read the section is printed and leaves oldConfig unset until setConfigSSV is
	 * called.
	 */
	public ConfigLecteurDialog(Shell parent, IConfigLecteur configLecteur) {
		super(parent, SWT.DIALOG_TRIM | SWT.RESIZE);

		setText("Configuration des lecteurs");
		this.configLecteur = configLecteur;
		try {
			this.setConfigSSV(configLecteur.getConfigLecteur());
		} catch (ExceptionMelmevan e) {
			e.printStackTrace();
		}
	}

	/**
	 * Used by main: the caller must then assign configLecteur and call setConfigSSV before open.
	 */
	public ConfigLecteurDialog(Shell parent, String titre) {
		super(parent, SWT.DIALOG_TRIM | SWT.RESIZE);

		setText(titre);
	}

	public IniFile<LecteurPCSCIni> readPCSCIni() throws ExceptionMelmevan {
		return new LoadConfig().loadPCSCIni();
	}

	public IniFile<GalssINI> readGalssIni() {
		return GalssManager.getInstance().getGini();
	}

	/**
	 * The 750x300 base size, grown by the width and height offsets.
	 */
	public void resizeDlg() {
		resizeBounds(750, 300, DLG_OFFSET_W, DLG_OFFSET_H);
	}

	/**
	 * Builds three stacked groups (search, PC/SC, GALSS), with the GALSS group stretched to the
	 * dialog bottom. It then wires the buttons, loads the stored values and installs validation.
	 * Each button sits at the right edge with width 100, and the widget beside it stretches up to
	 * the button's left edge.
	 */
	protected void createContents(Composite parent) {
		final int buttonSize = 100;

		shell.setSize(750, 300);
		if (closeListener != null) {
			shell.addListener(SWT.Close,closeListener);
		}
		Composite cp = new Composite(parent, SWT.NONE);
		cp.setBackground(DialogUtil.getColor(DialogUtil.BLANC));
		FormData fd_composite = new FormData();
		fd_composite.right = new FormAttachment(100, -12);
		fd_composite.top = new FormAttachment(0, 12);
		fd_composite.left = new FormAttachment(0, 12);
		fd_composite.bottom = new FormAttachment(100, -12);
		cp.setLayoutData(fd_composite);
		cp.setLayout(new FormLayout());

		// This group type forwards validation to the dialog, so any change in the combo recomputes
		// the status bar; the GALSS group uses a plain GroupNotification.
		groupLecteur = new LecteurGroupNotification(cp, SWT.NONE);
		groupLecteur.setLayout(new FormLayout());
		FormData fd_group = new FormData();
		fd_group.right = new FormAttachment(100, -5);
		fd_group.top = new FormAttachment(0, 5);
		fd_group.left = new FormAttachment(0, 5);
		groupLecteur.setLayoutData(fd_group);
		groupLecteur.setText("Recherche des Lecteurs");

		typeLecteur = WidgetFactory.createIWidget(groupLecteur, WA_TYPE_LECTEUR);

		btnRechercheLecteur = WidgetFactory.createIWidget(groupLecteur,WA_BT_RECHERCHER);
		FormData fd_btn = new FormData();
		fd_btn.top = new FormAttachment(cp, 5);
		fd_btn.right = new FormAttachment(100, -5);
		fd_btn.width = buttonSize;
		btnRechercheLecteur.setLayoutData(fd_btn);

		FormData fd_cbLecteur = new FormData();
		fd_cbLecteur.top = new FormAttachment(cp, 5);
		fd_cbLecteur.left = new FormAttachment(0, 5);
		fd_cbLecteur.right = new FormAttachment(btnRechercheLecteur, -5);
		typeLecteur.setLayoutData(fd_cbLecteur);

		groupLecteur.pack();

		groupPCSC = new LecteurGroupNotification(cp, SWT.NONE);
		groupPCSC.setLayout(new FormLayout());
		fd_group = new FormData();
		fd_group.right = new FormAttachment(100, -5);
		fd_group.top = new FormAttachment(groupLecteur, 5);
		fd_group.left = new FormAttachment(0, 5);
		groupPCSC.setLayoutData(fd_group);
		groupPCSC.setText("Lecteurs Carte à Puce (PC/SC)");
		radioDetectionAuto = WidgetFactory.createIWidget(groupPCSC,WA_PCSC_DETECTION_AUTO);
		btnAfficherPCSC = WidgetFactory.createIWidget(groupPCSC,WA_BT_PCSC_AFFICHER);

		fd_btn = new FormData();
		fd_btn.top = new FormAttachment(groupPCSC, 5);
		fd_btn.right = new FormAttachment(100, -5);
		fd_btn.width = buttonSize;
		btnAfficherPCSC.setLayoutData(fd_btn);





		FormData fd_checkAuto = new FormData();
		fd_checkAuto.top = new FormAttachment(groupPCSC, 5);
		fd_checkAuto.left = new FormAttachment(0, 5);
		fd_checkAuto.right = new FormAttachment(btnAfficherPCSC, -5);
		radioDetectionAuto.setLayoutData(fd_checkAuto);

		groupPCSC.pack();

		groupGalss = new GroupNotification<>(cp, SWT.NONE);
		groupGalss.setLayout(new FormLayout());
		fd_group = new FormData();
		fd_group.bottom = new FormAttachment(100, -5);
		fd_group.right = new FormAttachment(100, -5);
		fd_group.top = new FormAttachment(groupPCSC, 5);
		fd_group.left = new FormAttachment(0, 5);
		groupGalss.setLayoutData(fd_group);
		groupGalss.setText("Lecteurs Sante Social (GALSS)");

		btnDemarrerGalss = WidgetFactory.createIWidget(groupGalss,WA_BT_GALSS_DEMARRER);

		btnArreterGalss = WidgetFactory.createIWidget(groupGalss,WA_BT_GALSS_ARRETER);

		btnAfficherGalss = WidgetFactory.createIWidget(groupGalss,WA_BT_GALSS_AFFICHER);

		btnRechargerGalss = WidgetFactory.createIWidget(groupGalss,WA_BT_GALSS_RECHARGER);



		fd_btn = new FormData();
		fd_btn.top = new FormAttachment(groupGalss, 5);
		fd_btn.right = new FormAttachment(100, -5);
		fd_btn.width = buttonSize;
		btnAfficherGalss.setLayoutData(fd_btn);



		fd_btn = new FormData();
		fd_btn.top = new FormAttachment(groupGalss, 5);
		// The Reload button is anchored to the left of Show, and Stop to the right of Start, so
		// the four GALSS buttons form one row.
		fd_btn.right = new FormAttachment(btnAfficherGalss, -5);
		fd_btn.width = buttonSize;
		btnRechargerGalss.setLayoutData(fd_btn);

		fd_btn = new FormData();
		fd_btn.top = new FormAttachment(groupGalss, 5);
		fd_btn.left = new FormAttachment(0, 5);
		fd_btn.width = buttonSize;
		btnDemarrerGalss.setLayoutData(fd_btn);



		fd_btn = new FormData();
		fd_btn.top = new FormAttachment(groupGalss, 5);
		fd_btn.left = new FormAttachment(btnDemarrerGalss, 5);
		fd_btn.width = buttonSize;
		btnArreterGalss.setLayoutData(fd_btn);

		groupGalss.pack();

		composite.pack();


		
		// Every button routes to callback with its own event.
		setBtnCallBack(btnRechercheLecteur, ILecteurUIConstante.LECTEUR_EVENT.RECLEC);
		setBtnCallBack(btnAfficherPCSC, ILecteurUIConstante.LECTEUR_EVENT.CONFIG_PCSC);
		setBtnCallBack(btnAfficherGalss, ILecteurUIConstante.LECTEUR_EVENT.CONFIG_GALSS);
		setBtnCallBack(btnDemarrerGalss, ILecteurUIConstante.LECTEUR_EVENT.START_GALSS);
		setBtnCallBack(btnArreterGalss, ILecteurUIConstante.LECTEUR_EVENT.STOP_GALSS);
		setBtnCallBack(btnRechargerGalss, ILecteurUIConstante.LECTEUR_EVENT.RELOAD_GALSS);

		// Must run after all widgets exist, because it sets their values and counts readers from
		// them; it also sets installGalss, which the next lines read.
		readConfigRessource();

		btnAfficherGalss.setEnabled(installGalss);
		btnDemarrerGalss.setEnabled(installGalss);
		btnArreterGalss.setEnabled(installGalss);
		btnRechargerGalss.setEnabled(installGalss);

		// Added after the initial values are set; the same ValidationFiliere rule checks both
		// widgets.
		typeLecteur.addValidationListener(new ValidationFiliere());
		radioDetectionAuto.addValidationListener(new ValidationFiliere());
	}


	/**
	 * A stored filière that does not match falls back to AUTO through filiere(). Example: stored
	 * detect-auto false gives idx 1, so the radio gets "false". Taking the GALSS backup here means
	 * a cancel can restore it later.
	 */
	private void readConfigRessource() {

		IRessourceLecteur.FILIERE_SSV filiereIni = filiere(oldConfig.getFiliere());
		int idxDetectAuto = oldConfig.isDetectAuto()?0:1;
		this.typeLecteur.setCurrentValue("CodeOfficiel", filiereIni.officiel());
		this.radioDetectionAuto.setCurrentValue(WA_DETECT_AUTO_VALUES[idxDetectAuto].getValue());
		installGalss = this.saveGalssIni();
		this.initNbLecteur(filiereIni);
	}


	/**
	 * The conditional on the second update keeps a true from the filière update. PC/SC reload is
	 * offered only when nothing changed, detect-auto is off, PC/SC slots were counted and no
	 * search ran. Example: PCSC unchanged, "false", nbLecteurPCSC 2, nbRech 0 asks the question,
	 * and Yes sets reloadPCSC.
	 */
	private void writeConfigRessource() {
		IRessourceLecteur.FILIERE_SSV filiereValue = this.filiereSelection();
		boolean detectAutoValue = this.ssvAuto();
		writeConfig = oldConfig.updateFiliere(filiereValue.officiel());
		writeConfig = oldConfig.updateDetectAuto(detectAutoValue)?true:writeConfig;
		reloadPCSC = false;
		if (!writeConfig && !detectAutoValue && nbLecteurPCSC >0 && nbRech == 0) {
			int ret = DialogUtil.showMessage(
					"Lecteur(s) PCSC",
					"Une configuration manuelle des lecteurs a été detectée."
					+ "\nSouhaitez vous recharger la configuration dans le module de Lecture?",
					DialogMessage.MessageType.QUESTION);
			if (ret == SWT.YES) {
				reloadPCSC = true;
			}
		}
	}

	/**
	 * Returns 1 when there is no service client so the caller acts locally. Otherwise it hands a
	 * SignalEvent to the client and returns 0; the answer later reaches responseEvent through
	 * SignalEvent.run.
	 */
	private int signalEvent(LECTEUR_EVENT event) throws ExceptionMelmevan  {
		if (clientHandler == null) {
			return 1;
		}
		clientHandler.sendSignal(new SignalEvent(event, true));

		return 0;
	}

	/**
	 * Only RELOAD_GALSS and RECLEC act. For RECLEC a filière name in arg[0] (given by
	 * initNbLecteur) overrides the combo selection, and counts update only when the parse returns
	 * 0.
	 */
	private void responseEvent(LECTEUR_EVENT event, ArrayList<ByteArray> lstRet,	String ... arg) {
		switch (event) {
		case RELOAD_GALSS:
			try {
				GalssManager.getInstance().reloadGalss();
			} catch (ExceptionMelmevan e) {
				e.printStackTrace();
			}
			break;
		case RECLEC:
			ByteArray response = extractResponse(lstRet);
			RessourceLecteurResultat resultat = new RessourceLecteurResultat();
			if (resultat.parse(response) == 0) {
				IRessourceLecteur.FILIERE_SSV filiereSSV = filiereSelection();
				if (arg.length > 0) {
					filiereSSV = EnumUtil.getEnumValue(FILIERE_SSV.class, arg[0]);
				}
				updateNblecteur(resultat, filiereSSV);
			}
			break;
		case CONFIG_GALSS:
			break;
		case CONFIG_PCSC:
			break;
		case START_GALSS:
			break;
		case STOP_GALSS:
			break;

		default:
			break;
		}
	}

	/**
	 * Remote log entries close any splash and show an error dialog. The last non-log entry becomes
	 * the response, and it is null when there is none.
	 */
	private ByteArray extractResponse(ArrayList<ByteArray> lstRet) {
		ByteArray response = null;
		for (ByteArray bt : lstRet) {
			if (LogInfo.isRemoteLog(bt)) {
				LogInfo li = LogInfo.remoteLog(bt);
				if (li != null) {
					if (splashWait != null) {
						splashWait.close();
						splashWait = null;
					}
					DialogUtil.showMessage(TITRE_DETECTION_DES_LECTEURS, li.writeDisplayMessage(), MessageType.ERROR);
				}
			} else {
				response = bt;
			}
		}
		return response;
	}

	
	/**
	 * Clicking the button runs callback with the given event; the callback's return value is
	 * ignored.
	 */
	public void setBtnCallBack(ButtonWidget bt, final LECTEUR_EVENT eventID) {
		bt.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				callback(eventID);
			}
		});
	}


	/**
	 * When EnumUtil finds no matching constant, AUTO is used, so the result is never null.
	 */
	private IRessourceLecteur.FILIERE_SSV filiere(String filiereString) {
		IRessourceLecteur.FILIERE_SSV filiere = EnumUtil.getEnumValue(FILIERE_SSV.class, filiereString);
		if (filiere == null) {
			filiere = IRessourceLecteur.FILIERE_SSV.AUTO;
		}
		return filiere;
	}
	
	/**
	 * Null only while the combo does not exist yet; interneValidation treats that as INCOMPLET.
	 */
	private IRessourceLecteur.FILIERE_SSV filiereSelection() {
		return typeLecteur==null?null:filiere(
				(String) typeLecteur.getCurrentValue("CodeOfficiel")
				);
	}
	
	/**
	 * False before the radio exists; otherwise the parsed "true" or "false" value.
	 */
	public boolean ssvAuto() {
		return radioDetectionAuto==null?false:StringUtils.parseBoolean(radioDetectionAuto.getCurrentValue());
	}
	
	/**
	 * Icon passed to the PC/SC and GALSS configuration viewers opened by callback.
	 */
	public final void setImage(Image image) {
		this.image = image;
	}

	public void addCloseListener(Listener closeListener) {
		this.closeListener = closeListener;
	}

	/**
	 * Standalone launch that takes the section from LoadConfig's mod SSV ini and writes that ini
	 * back when OK changed it.
	 */
	public static void main(String args[]) throws ExceptionMelmevan {

		Shell shell = new Shell();
		ConfigLecteurDialog ld = new ConfigLecteurDialog(shell, "Configuration des lecteurs");
		ld.configLecteur = new ConfigRessourceLecteur.ConfigLecteurRunnableUI();
		LoadConfig loadConfig = new LoadConfig();
		ld.setConfigSSV(loadConfig.getModSSVIni().getData().getConfigSSV());

		int r = ld.open(true);

		if (ld.configChanged()) {
			loadConfig.saveModSSVIni();
		}
		Console.printTest(Integer.toString(r));
		shell.dispose();
	}

	public void setConfigSSV(SectionConfigLecteur configSSV) {
		this.oldConfig = configSSV;
	}

	public void setServiceClient(UIServiceClient serviceClient) {
		this.clientHandler = serviceClient;
	}

	public boolean configChanged() {
		return writeConfig;
	}

	public boolean reloadPCSC() {
		return reloadPCSC;
	}

	/**
	 * Both operands are evaluated by the bitwise or. It is true after an OK that changed the
	 * section, or after any search, even if cancelled.
	 */
	public boolean ressourceChanged() {
		return writeConfig | (nbRech > 0);
	}

	/**
	 * writeConfigRessource runs before super.okPressed so its prompt appears while the dialog is
	 * still open. Emptying backupGalss keeps runConfigLecteurDialog from restoring the old GALSS
	 * ini.
	 */
	@Override
	public void okPressed() {
		this.writeConfigRessource();
		this.backupGalss = "";
		super.okPressed();
	}

	/**
	 * Each event prefers the service client. START and RELOAD run GalssManager locally only when
	 * signalEvent returns 1, while STOP stops locally first and then signals. showErr is set only
	 * for a local start, so only its failure gets an exception dialog. Every other Throwable is
	 * just printed, and the return value is 0 in all cases.
	 */
	public int callback(final LECTEUR_EVENT event) {
		boolean showErr = false;
		try {
			switch (event) {
			case START_GALSS:
				if (signalEvent(event) != 0) {
					showErr = true;
					GalssManager.getInstance().startGalss();
				}
				break;
			case STOP_GALSS:
				GalssManager.getInstance().stopGalss();
				signalEvent(event);
				break;
			case RELOAD_GALSS:
				if (signalEvent(event) != 0) {
					GalssManager.getInstance().reloadGalss();
				}
				break;
			case CONFIG_GALSS:
				// Each viewer gets its own new Shell, which is disposed once the viewer closes.
				ShowConfig<GalssINI> sc = new ShowConfig<GalssINI>(new Shell(), SWT.NONE, TITRE_CONFIGURATION_DU_GALSS);
				sc.setIni(readGalssIni());
				sc.setImage(image);
				sc.open();
				sc.getParent().dispose();
				break;
			case RECLEC:
				// Counts are reset so a failed search does not report the previous figures.
				nbLecteurPSS = 0;
				nbLecteurPCSC = 0;
				nbLecteur = 0;
				rechercher();
				try {
					// GALSS is reloaded locally after every search, whether or not a service
					// client is set.
					GalssManager.getInstance().reloadGalss();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case CONFIG_PCSC:
				if (ssvAuto()) {
					DialogUtil.showMessage("Configuration PC/SC", "Le mode detection automatique est paramétré", MessageType.INFORMATION);
				} else {
					ShowConfig<LecteurPCSCIni> sc2 = new ShowConfig<LecteurPCSCIni>(new Shell(), SWT.NONE, TITRE_CONFIGURATION_DES_LECTEURS_PCSC);
					sc2.setIni(readPCSCIni());
					sc2.setImage(image);
					sc2.open();
					sc2.getParent().dispose();
				}
				break;
			default:
				break;
			}
		} catch (Throwable e) {
			System.err.println(e);
			if (showErr) {
				DialogUtil.showException(e);
			}
		}
		return 0;
	}

	/**
	 * AUTO queries GALSS then PCSC; any other filière queries only itself. Each pass writes
	 * nblec.txt, and responseEvent receives the filière name, so updateNblecteur puts that pass's
	 * total into the matching count. Example: GALSS pass 1 and PCSC pass 2 leave nbLecteurPSS 1
	 * and nbLecteurPCSC 2. The snapshot taken by loadMap makes these counts current for
	 * validation.
	 */
	private void initNbLecteur(FILIERE_SSV filiereIni) {
		try {
			String outfile = NBLEC_TXT;
			FILIERE_SSV[] filieres = 
					(filiereIni==IRessourceLecteur.FILIERE_SSV.AUTO)?
							new IRessourceLecteur.FILIERE_SSV[] {IRessourceLecteur.FILIERE_SSV.GALSS, IRessourceLecteur.FILIERE_SSV.PCSC}
							:new IRessourceLecteur.FILIERE_SSV[] {filiereIni};
			RessourceLecteurResultat resultat = new RessourceLecteurResultat();
			for (FILIERE_SSV filiereGALSSOuPCSC : filieres) {
				Runnable run = configLecteur.createRunnableConfig(
						"-nblec"
						,"-filiere"
						,filiereGALSSOuPCSC.toString()
						, "-outfile", outfile
						);
				// syncExec from the UI thread runs the runnable at once, so the file is written
				// before it is loaded on the next lines.
				Display.getCurrent().syncExec(run);
				
				// A count that cannot be parsed adds nothing, not the previous filière's count.
				nbLecteurPSS = 0;
				nbLecteurPCSC = 0;
				responseEvent(LECTEUR_EVENT.RECLEC, FileTool.loadText(outfile), filiereGALSSOuPCSC.toString());
				resultat.lecteurGalss += this.nbLecteurPSS;
				resultat.lecteurPCSC += this.nbLecteurPCSC;
			}

			nbLecteurPCSC = resultat.getLecteurPCSC();
			nbLecteurPSS = resultat.getLecteurGalss();
			nbLecteur = resultat.getNbLecteurs();
			loadMap();
			
			this.validation(null);
		} catch (Exception e) {
			e.printStackTrace();
			this.validation(null);
		}
	}

	/**
	 * For a single filière the whole total goes to its count. Example: GALSS with 2 readers gives
	 * nbLecteurPSS 2 and nbLecteurPCSC 0. AUTO takes the split from the result.
	 */
	private void updateNblecteur(RessourceLecteurResultat result, IRessourceLecteur.FILIERE_SSV filiere) {
		nbLecteur = result.getNbLecteurs();
		nbLecteurPCSC = 0;
		nbLecteurPSS = 0;
		if (IRessourceLecteur.FILIERE_SSV.GALSS == filiere) {
			nbLecteurPSS = nbLecteur;
		} else if (IRessourceLecteur.FILIERE_SSV.PCSC == filiere) {
			nbLecteurPCSC = nbLecteur;
		} else if (IRessourceLecteur.FILIERE_SSV.AUTO == filiere) {
			nbLecteurPSS = result.getLecteurGalss();
			nbLecteurPCSC = result.getLecteurPCSC();
		}
		loadMap();
	}

	/**
	 * Records the combo and radio values that the current counts were computed for.
	 */
	public void loadMap() {
		this.changeMap.put(typeLecteur.getUid(), typeLecteur.getCurrentValue());
		this.changeMap.put(radioDetectionAuto.getUid(), radioDetectionAuto.getCurrentValue());
	}

	/**
	 * True when either widget's current value differs from the snapshot; a null current value
	 * never counts as a change, while a missing snapshot entry does.
	 */
	public boolean changeMap() {
		for (WidgetLabel<?> w: new WidgetLabel[]{typeLecteur, radioDetectionAuto}) {
			String oldvalue = this.changeMap.get(w.getUid());
			String newValue = w.getCurrentValue();
			if (newValue != null && !newValue.equals(oldvalue)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A blank filière string is replaced by a space, so the argument list stays "-configure
	 * <filière> 1|0 -outfile ressourceLecteur.txt". On failure the splash is closed before the
	 * exception dialog. The summary and the nbRech increment happen in finally, so they run even
	 * after an error.
	 */
	private void rechercher() {
		splashWait = new SplashWait();
		splashWait.setMessage(ATTENTE_RECHERCHE_DES_LECTEURS);
		splashWait.setMode(SplashWait.MODE_PROGRESSION);
		splashWait.open();
		FILIERE_SSV filiere = filiereSelection();
		try {
			String outfile = RESSOURCE_LECTEUR_TXT;
			String filiereStr = filiere.toString();
			if (filiereStr.isEmpty()) {
				filiereStr=" ";
			}
			
			String args[] = new String[] {"-configure"
					,filiereStr
					, ssvAuto()?"1":"0"
					, "-outfile", outfile
			}; 
			
			Runnable run = configLecteur.createRunnableConfig(args);
			Display.getCurrent().syncExec(run);
			
			responseEvent(LECTEUR_EVENT.RECLEC, FileTool.loadText(outfile));
			this.validation(null);
		} catch (Exception e) {
			e.printStackTrace();
			if (splashWait != null) {
				splashWait.close();
				splashWait = null;
			}
			DialogUtil.showException(e);
		} finally {
			if (splashWait != null) {
				splashWait.close();
				splashWait = null;
			}
			StringBuilder  sb = new StringBuilder(); 
			// The PSS line appears for AUTO or GALSS.
			if (
					(filiere==IRessourceLecteur.FILIERE_SSV.AUTO) || (filiere==IRessourceLecteur.FILIERE_SSV.GALSS)
					) {
				sb.append(nbLecteurPSS+" lecteur(s) Sesam Vitale (PSS) ").append("trouvé(s)")
				.append("\n\r")
				;
			}
			// The & binds tighter than ||, so this means PCSC, or AUTO with no PSS reader.
			// Example: AUTO with 0 PSS and 3 PC/SC shows both lines.
			if (
					(filiere==IRessourceLecteur.FILIERE_SSV.PCSC) 
					|| (filiere==IRessourceLecteur.FILIERE_SSV.AUTO)&(nbLecteurPSS==0)
					
					) {
				sb.append(nbLecteurPCSC + " emplacement(s) Carte A Puce (PC/SC) ")
				.append(ssvAuto()?"configuré(s) (mode Automatique)":"detecté(s)")
				.append("\n\r")
				;
			}
			DialogUtil.showMessage(TITRE_DETECTION_DES_LECTEURS, sb.toString(), MessageType.INFORMATION);
			nbRech++;
		}
	}

	/**
	 * Every validation, including group notifications, is recomputed here before the parent class
	 * sees it.
	 */
	@Override
	public void validation(Etat valid) {
		valid = interneValidation(valid);
		super.validation(valid);
	}

	/**
	 * The incoming Etat is replaced in every branch. VALID needs a valid combo and a count greater
	 * than 0 taken with the current widget values; once the values change, nblec becomes 0 and old
	 * counts only show as FAUX. Example: nbLecteur 2 with nbLecteurPCSC 2 gives "PCSC : 2
	 * emplacement(s) configuré(s)". When both counts equal nblec, the PCSC wording wins.
	 */
	private Etat interneValidation(Etat valid) {
		FILIERE_SSV filiere = filiereSelection();
		if (filiere == null) {
			return Etat.INCOMPLET;
		}
		int nblec = nbLecteur;
		if (changeMap()) {
			nblec = 0;
		}
		String msg =
				(filiere==IRessourceLecteur.FILIERE_SSV.AUTO)?"":(filiere.toString()+ " : ")
				;
		if (typeLecteur.isValid() != Etat.VALID) {
			msg += typeLecteur.getMessageEtat();
			valid = Etat.FAUX;
		} else {
			if (nblec > 0) {

				if (nblec == nbLecteurPCSC) {
					msg = IRessourceLecteur.FILIERE_SSV.PCSC.toString()+" : "+nblec+STATUS_EMPLACEMENTS_CONFIGURES;
				} else if (nblec == nbLecteurPSS ) {
					msg = IRessourceLecteur.FILIERE_SSV.GALSS.toString()+" : "+nblec+STATUS_LECTEURS_CONFIGURES;
				} else {
					msg += nblec + STATUS_LECTEURS_CONFIGURES;
				}
				valid = Etat.VALID;
			} else if ((filiere == IRessourceLecteur.FILIERE_SSV.AUTO) & (nbLecteurPSS+nbLecteurPCSC > 0)) {
				msg += (nbLecteurPSS+nbLecteurPCSC) + STATUS_LECTEURS_CONFIGURES;
				valid = Etat.FAUX;
			} else if ((filiere == IRessourceLecteur.FILIERE_SSV.GALSS) & (nbLecteurPSS> 0)) {
				msg += nbLecteurPSS + STATUS_LECTEURS_CONFIGURES;
				valid = Etat.FAUX;
			} else if ((filiere == IRessourceLecteur.FILIERE_SSV.PCSC) & (nbLecteurPCSC> 0)) {
				msg += nbLecteurPCSC + STATUS_EMPLACEMENTS_CONFIGURES;
				valid = Etat.FAUX;
			} else {
				msg += STATUS_AUCUN_LECTEUR_CONFIGURE;
				valid = Etat.FAUX;
			}
		}
		this.statusBar.setText(msg);
		return valid;
	}

	/**
	 * The backup uses a timestamped suffix and is taken only when the GALSS server path exists.
	 * That result doubles as the GALSS-installed flag; an error or a missing path leaves the
	 * suffix empty and returns false.
	 */
	public boolean saveGalssIni() {
		try {
			if (GalssManager.getInstance().getServerPath(false).exists()) {
				backupGalss = "_bckup_"+TimeManager.FORMAT_DATE_HMS.currentTimeStamp();
				GalssManager.getInstance().bckUpGalssStr(backupGalss);
				return true;
			}
		} catch (ExceptionMelmevan e) {
			e.printStackTrace();
		}
		backupGalss = "";
		return false;
	}

	/**
	 * After restoring, GALSS is reloaded through callback, so the service client is used when one
	 * is set.
	 */
	public void restoreGalssIni() {
		if (!StringUtils.isEmpty(backupGalss)) {
			try {
				GalssManager.getInstance().restoreGalssStr(backupGalss);
				callback(LECTEUR_EVENT.RELOAD_GALSS);
			} catch (ExceptionMelmevan e) {
				e.printStackTrace();
			}
		}
	}
	
	
	// Classes internes

	private class SignalEvent implements Runnable {

		/**
		 * Runs on the service client's side: it sends the command and passes the responses to
		 * responseEvent, or null when sending failed.
		 */
		LECTEUR_EVENT event;
		final boolean showErr;
		public SignalEvent(LECTEUR_EVENT event, boolean showErr) {
			this.event = event;
			this.showErr = showErr;
		}

		@Override
		public void run() {
			ArrayList<ByteArray> responses = null;
			try {
				responses = clientHandler.sendCmd(event);
			} catch (ExceptionMelmevan e) {
				e.printStackTrace();
				if (showErr) {
					// run on the service client's task: the message box needs the display thread
					Display.getDefault().syncExec(() -> DialogUtil.showException(e));
				}

			}
			responseEvent(event, responses);
		}
	}

	/**
	 * Listener with empty bodies: setDocument ignores its document and run returns null.
	 */
	public class ChangementMode implements IChangementListener {

		@Override
		public void setDocument(IDocument doc) {

		}

		@Override
		public Return run(String oldvalue, String newvalue) {
			return null;
		}

	}

	/**
	 * Forwards group validation to the dialog so the status bar and Etat stay in sync with the
	 * dialog-level rules.
	 */
	public class LecteurGroupNotification extends GroupNotification<IDocument> {

		public LecteurGroupNotification(Composite parent, int style) {
			super(parent, style);
		}

		public void validation(Etat valid) {
			ConfigLecteurDialog.this.validation(valid);
		}




	}

	/**
	 * Rejects GALSS when no GALSS installation was found at opening; getDescription supplies the
	 * message that interneValidation shows for the invalid combo.
	 */
	public class ValidationFiliere implements IValidationListener {

		@Override
		public void setDocument(IDocument doc) {
		}

		@Override
		public Etat validation() {
			FILIERE_SSV filiere = ConfigLecteurDialog.this.filiereSelection();
			if (!installGalss && filiere == FILIERE_SSV.GALSS) {
				return Etat.FAUX;
			}
			return Etat.VALID;
		}

		@Override
		public String getDescription() {
			return STATUS_INSTALLATION_DU_GALSS_NON_TROUVEE;
		}

		@Override
		public void setValue(IValue v) {
		}


	}
}
