/*
 * Runs a per-user tray-icon client for the card-reader module. main picks the desktop user and may
 * clear stale tray icons, then calls init, initSystray, registerLog and run in that order, since
 * initSystray and run use objects built by the steps before them. All talk with the background
 * service goes through the UIServiceClient created in init. Menu clicks reach callBack, which
 * either opens a local SWT dialog or hands a Runnable to that client. The client calls back
 * through updateStatus and the dialog methods (getLecteur, select, message boxes), which run on
 * the UI thread via syncExec, and the loop in run ends when the shell is disposed or responseEvent
 * clears flag on QUIT.
 */
package melmevan.lecteur.ui.client;

import melmevan.constant.IConfigVitale;
import melmevan.core.Console;
import melmevan.core.launch.CallModule;
import melmevan.core.launch.ILaunchMessage;
import melmevan.core.launch.LaunchModules;
import melmevan.core.launch.listener.ConnectionServiceClient;
import melmevan.core.launch.listener.NotificationQueue;
import melmevan.core.launch.listener.UIServiceClient;
import melmevan.core.launch.service.IServiceConstante;
import melmevan.core.launch.service.ini.DSIniManager;
import melmevan.core.launch.service.ini.ServiceProperties;
import melmevan.core.launch.user.TrayUtil;
import melmevan.core.launch.user.UserUtil;
import melmevan.core.property.MyProperties;
import melmevan.exception.ExceptionMelmevan;
import melmevan.filemanager.log.LogFile;
import melmevan.filemanager.log.LogListener;
import melmevan.filemanager.log.LogManager;
import melmevan.lecteur.config.GalssManager;
import melmevan.lecteur.config.LoadConfig;
import melmevan.lecteur.config.ModSSVINI;
import melmevan.lecteur.config.ParamLecteur;
import melmevan.lecteur.ini.SectionConfigLecteur;
import melmevan.lecteur.serveur.ui.ConfigLecteurDialog;
import melmevan.lecteur.serveur.ui.ShowConfig;
import melmevan.lecteur.ui.config.IConfigLecteur;
import melmevan.lecteur.ui.constante.ILecteurUIConstante;
import melmevan.lecteur.ui.core.ConfigVitaleUI;
import melmevan.lecteur.ui.core.ILaunchDisplay;
import melmevan.lecteur.ui.listener.LockNotifier;
import melmevan.table.util.FormatLigne;
import melmevan.ui.dialog.AboutDialog;
import melmevan.ui.dialog.LecteurDialog;
import melmevan.ui.dialog.SelectionListDialog;
import melmevan.ui.dialog.ShowLog;
import melmevan.ui.log.INotificationMessage;
import melmevan.ui.log.LogListenerUI;
import melmevan.ui.ressource.LoadImage;
import melmevan.util.ByteArray;
import melmevan.util.GroupData;
import melmevan.util.StringUtils;

import com.hdac.melmevan.property.DesktopProperties;
import com.hdac.desktop.user.DesktopManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolTip;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;

/**
 * Tray-side UI state: SWT widgets built in init and initSystray, the service client, and the
 * lazily created LoadConfig and LockNotifier used by the reader configuration entries.
 */
@SuppressWarnings({"deprecation", "javadoc"})
public class LecteurClientDisplay implements ILaunchDisplay, UIServiceClient.IUpdateStatus, ILecteurUIConstante, IConfigLecteur, IConfigVitale {

	// Title suffixes that internalGetLecteur appends to the caller's text, chosen by which of
	// reader and PIN must be asked.
	public static final String SELECTION_LECTEUR = ": S\u00e9lection Lecteur";
	public static final String SAISIE_DU_CODE_PIN = ": Saisie du code pin";
	public static final String SELECTION_LECTEUR_ET_SAISIE_DU_CODE_PORTEUR = ": S\u00e9lection Lecteur et Saisie du code Porteur";
	private Display display;
	private Shell shell;
	private Tray tray;
	private TrayItem item;

	private ToolTip tip;
	// Set as soon as initSystray starts, so haveUI reports true even when no system tray was
	// found.
	private boolean systray = false;

	// Their enable state follows the service status in updateMenu; the null checks there let the
	// menu work while they are unset.
	private MenuItem start = null;
	private MenuItem stop = null;

	// Cleared by responseEvent on QUIT, possibly from a thread other than the UI thread, and read
	// by the run loop and updateStatus; volatile makes the change visible to them.
	volatile boolean flag = true;

	private LogListenerUI logListenerUI;
	private LogListenerClient logListenerClient;
	private Image imageon = null;
	private Image imageoff = null;

	UIServiceClient clientHandler;

	LockNotifier lockConfigLecteur;
	MenuItem menuConfigLecteur;
	LoadConfig loadConfig;

	// Set by RemoveTask on the timer thread to end the temporary event loop in remove.
	boolean stopped = false;

	public static void main(String args[]) {
		// With no desktop_user property, tray fixing is turned off and the user comes from
		// DesktopManager; the user name also picks the log folder and the lock name.
		String desktop_user = System.getProperty("desktop_user", ""); //$NON-NLS-1$
		int fixTray = DesktopProperties.fixTray();
		if (StringUtils.isEmpty(desktop_user)) {
			fixTray = 0;
			desktop_user = DesktopManager.getInstance().getCurrentUser();
		}
		LogManager.setLogFolder(new StringBuilder("log/users/").append(desktop_user).toString()); //$NON-NLS-1$
		UserUtil.lockUser(desktop_user, "lecteur_desktop");
		DesktopManager.getInstance().getCurrentUser();
		LecteurClientDisplay lecteurClient = new LecteurClientDisplay();
		if (fixTray > 0) {
			ServiceProperties prop = new ServiceProperties("desktop.properties");
			prop.loadRoot(MyProperties.getModuleDir());
			// The startup delay is read but its value is not used here; waitTray gets a fixed 10
			// and the configured number of periods, 2 by default.
			int removeLast = prop.findAllUsersInt("icon.remove.delay", 5000);
			prop.findAllUsersInt("icon.startup.delay", 15000);
			int nbPeriod = prop.findAllUsersInt("toolbar.complete.nbperiod", 2);
			int nbTry = TrayUtil.waitTray(10, nbPeriod);
			TrayUtil.printTrayStartup(nbTry);
			// Only a fixTray of 2 or more clears old tray icons, for icon.remove.delay
			// milliseconds (5000 by default), before the real display is built.
			if (fixTray > 1)
				lecteurClient.remove(removeLast);
		}
		// initSystray needs the display, shell and clientHandler from init, and run needs the tray
		// item and menus from initSystray.
		lecteurClient.init();
		lecteurClient.initSystray();
		lecteurClient.registerLog();
		LogManager.getInstance();
		lecteurClient.run();
	}

	public final boolean haveUI() {
		return systray;
	}

	// Opens a throwaway Display, disposes every item already in the system tray, shows a temporary
	// off icon and pumps events until RemoveTask sets stopped after removeLast milliseconds.
	// Disposing that display at the end clears the way for init to take Display.getDefault.
	private void remove(int removeLast) {
		display = new Display();
		Shell tempShell = new Shell(display);
		tray = display.getSystemTray();
		for (TrayItem oldItem : tray.getItems()) {
			if (!oldItem.isDisposed())
				oldItem.dispose();
		}
		Image image = loadImage("icons/VOFF.ICO", true); //$NON-NLS-1$
		TrayItem tempItem = new TrayItem(tray, SWT.NONE);
		tempItem.setImage(image);
		// A non-daemon timer thread keeps the JVM alive until cancel, so it is cancelled in the
		// finally block even when disposal fails.
		Timer timer = new Timer("remove", false);
		TimerTask timerTask;
		timer.schedule(timerTask = new RemoveTask(), removeLast);

		// Without RemoveTask this loop would only end if the temporary shell were disposed.
		while (!tempShell.isDisposed() && !stopped) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		try {
			if (image != null)
				image.dispose();
			tempItem.dispose();
			tray.dispose();
			display.dispose();
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			timerTask.cancel();
			timer.cancel();
		}
	}

	// Builds the UI display and shell, the two log listeners, and the service connection: port
	// 9875 when desktop.ini has no client section, otherwise the settings of that section.
	public void init() {
		display = Display.getDefault();
		shell = new Shell(display);
		logListenerUI = new LogListenerUI(this);
		logListenerClient = new LogListenerClient(this);
		LogFile lf = LogManager.getInstance().getLogFile(desktop);
		ConnectionServiceClient csc;

		DSIniManager csiManager = DSIniManager.getInstance("desktop.ini");
		if (csiManager.getSectionClient() == null)
			csc = new ConnectionServiceClient(9875, lf, "service");
		else
			csc = new ConnectionServiceClient(csiManager.getSectionClient(), lf, "service");

		// This display is passed as the status listener, so the client can call updateStatus and
		// the dialog methods back.
		clientHandler = new UIServiceClient("lecteur", csc, this, lf);
	}

	public void initSystray() {
		systray = true;
		tray = display.getSystemTray();
		// With no tray the method returns before the tooltip and menu exist, so tip stays null and
		// later balloon requests do nothing.
		if (tray == null) {
			Console.printConsoleTool("System Tray n'est pas applicable"); //$NON-NLS-1$
			LogManager.getInstance().message("System Tray n'est pas applicable");
			return;
		}
		// A hideicon.txt file in the working directory suppresses the tray item; item then stays
		// null, the menu is never attached, and updateMenu skips all icon changes.
		if (!new File("hideicon.txt").exists()) {
			item = new TrayItem(tray, SWT.NONE);
			imageon = loadImage(ConfigVitaleUI.getInstance().getSystrayProp("imageon", "icons/VON.ICO"), true); //$NON-NLS-1$ //$NON-NLS-2$
			imageoff = loadImage(ConfigVitaleUI.getInstance().getSystrayProp("imageoff", "icons/VOFF.ICO"), false); //$NON-NLS-1$ //$NON-NLS-2$
			item.setImage(imageoff);
			item.setToolTipText(ConfigVitaleUI.getInstance().getSystrayProp("tooltip", "Module de Lecture de Carte"));
		}

		tip = new ToolTip(shell, SWT.BALLOON);
		final Menu menu = new Menu(shell, SWT.POP_UP);

		start = null;
		stop = null;
		createMenuMess(menu);
		createMenuLecteur(menu);
		createMenuBase(menu);

		// The reader configuration entry and the Messages submenu stay disabled until updateMenu
		// sees the server status turn to SERV_OPEN.
		menuConfigLecteur.setEnabled(false);
		subMenuMess.setEnabled(false);
		// The notify checkbox starts from the client's current notify setting.
		menuNotify.setSelection(clientHandler.isNotify());

		if (item != null) {
			item.addListener(SWT.MenuDetect, new Listener() {
				@Override
				public void handleEvent(Event event) {
					menu.setVisible(true);
				}
			});
		}
		// Queries the service so the start and stop entries match its current state.
		updateMenu(true);
	}

	public LogListener getLogListenerUI() {
		return logListenerUI;
	}

	// Sends log messages from both the system hook and the LogManager instance to the UI listener.
	public void registerLog() {
		LogListener log = getLogListenerUI();
		LogManager.systemListener(log);
		LogManager.getInstance().addListener(log);
	}

	@Override
	public void run() {
		// Refreshes status once more, then starts the client's task before entering the loop.
		updateMenu(true);
		clientHandler.createTask();

		while (!shell.isDisposed() && flag) {
			try {
				// Throwables from a handler are printed and the loop keeps going, so one failing
				// dialog does not close the tray client.
				if (!display.readAndDispatch())
					display.sleep();
			} catch (Throwable e) {
				System.err.println(e);
				e.printStackTrace();
			}
		}
		// Tray resources are released before the shell and display that own them; exitTask runs in
		// finally even if disposal throws.
		try {
			if (item != null)
				item.dispose();
			if (tray != null)
				tray.dispose();
			if (imageon != null)
				imageon.dispose();
			if (imageoff != null)
				imageoff.dispose();
			if (shell != null)
				shell.dispose();
			if (display != null)
				display.dispose();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			clientHandler.exitTask();
		}
	}

	// Runs on the timer thread; wake interrupts display.sleep so the loop in remove sees stopped
	// without waiting for another event.
	public class RemoveTask extends TimerTask {
		@Override
		public void run() {
			stopped = true;
			if (display != null)
				display.wake();
		}
	}

	// Dispatches a menu choice on the UI thread. Dialog cases open on a new Shell and dispose that
	// shell once open returns; service-bound cases hand work to clientHandler. Any Throwable is
	// printed and the result is always 0.
	public int callBack(final MenuItem menuItem, final ILecteurUIConstante.LECTEUR_EVENT event) {
		try {
			switch (event) {
			case QUIT:
				signalStop();
				break;
			case CONFIG_SERVER:
				ShowConfig<ModSSVINI> sc = new ShowConfig<ModSSVINI>(new Shell(), SWT.NONE);
				// Uses the LoadConfig that getConfigLecteur builds on first use.
				sc.setIni(loadConfig.getModSSVIni());
				sc.setImage(imageon);
				sc.open();
				sc.getParent().dispose();
				break;
			case REDEMARRER:
				// The restart command goes to the service first, then the local copy of the ini is
				// reloaded.
				signalEvent(event);
				loadConfig.loadModSSVIni();
				break;
			case DISPLAY_LOG:
				ShowLog sc2 = new ShowLog(new Shell(), SWT.NONE);
				sc2.setLogListenerUi(logListenerClient);
				sc2.setImage(imageon);
				sc2.open();
				sc2.getParent().dispose();
				break;
			// Start and stop only redraw the menu from the last known status, without querying the
			// service.
			case SC_START:
				updateMenu(false);
				break;
			case SC_STOP:
				updateMenu(false);
				break;
			case NOTIFY:
				// The checkbox's new selection is sent as the notify flag.
				clientHandler.sendSignal(new SignalNotify(menuItem.getSelection()));
				break;
			case APROPOS:
				AboutDialog.AProposProperties aproposProperties = ConfigVitaleUI.getInstance().getAProposProperties();
				AboutDialog apropos = new AboutDialog(new Shell(), aproposProperties.getAProposProp("application", "MelmeVan (Module lecteur)"));
				apropos.setImage(imageon);
				try {
					// If the service cannot answer, the exception is printed and the dialog still
					// opens with local version data.
					apropos.receve(clientHandler.sendCmd(new String[] { "APROPOS" }));
					apropos.updateVersion(aproposProperties);
				} catch (Exception e) {
					e.printStackTrace();
				}
				apropos.open();
				apropos.getParent().dispose();
				break;
			case CONFIG_LECTEUR:
				// The notifier is created once and reused; while it is locked a second click does
				// nothing, and configureDialog registers the same notifier as the dialog's close
				// listener.
				lockConfigLecteur = lockConfigLecteur == null ? new LockNotifier() : lockConfigLecteur;
				if (!lockConfigLecteur.isLocked()) {
					lockConfigLecteur.lock();
					ConfigLecteurDialog.runConfigLecteurDialog(new Shell(), this);
				}
				break;
			default:
				break;
			}
		} catch (Throwable e) {
			System.err.println(e);
		}
		return 0;
	}

	private void createMenuServer(Menu menu) {
		MenuItem submenu = new MenuItem(menu, SWT.CASCADE);
		Menu menu2 = new Menu(submenu);
		submenu.setMenu(menu2);
		submenu.setText("Serveur");
		createMenuItem(menu2, ILecteurUIConstante.LECTEUR_EVENT.START_SERVER);
		createMenuItem(menu2, ILecteurUIConstante.LECTEUR_EVENT.STOP_SERVER);
		createMenuItem(menu2, ILecteurUIConstante.LECTEUR_EVENT.REDEMARRER);
		createMenuItem(menu2, ILecteurUIConstante.LECTEUR_EVENT.CONFIG_SERVER);
	}

	private void createMenuLecteur(Menu menu) {
		menuConfigLecteur = createMenuItem(menu, ILecteurUIConstante.LECTEUR_EVENT.CONFIG_LECTEUR);
	}

	private void createMenuBase(Menu menu) {
		createMenuItem(menu, ILecteurUIConstante.LECTEUR_EVENT.APROPOS);
		createMenuItem(menu, ILecteurUIConstante.LECTEUR_EVENT.QUIT);
	}

	MenuItem subMenuMess;
	MenuItem menuNotify;

	// Builds the Messages submenu with a check item for notifications and the log viewer entry;
	// the check item has its own listener because createMenuItem only builds push items.
	private void createMenuMess(Menu menu) {
		MenuItem submenu = new MenuItem(menu, SWT.CASCADE);
		Menu menu2 = new Menu(submenu);
		submenu.setMenu(menu2);
		submenu.setText("Messages");
		subMenuMess = submenu;
		final MenuItem mi = new MenuItem(menu2, SWT.CHECK);
		final ILecteurUIConstante.LECTEUR_EVENT callback = ILecteurUIConstante.LECTEUR_EVENT.NOTIFY;
		mi.setText(callback.getLibelle());
		mi.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				callBack(mi, callback);
			}
		});
		menuNotify = mi;
		menuLog = createMenuItem(menu2, ILecteurUIConstante.LECTEUR_EVENT.DISPLAY_LOG);
	}

	MenuItem menuLog;
	IServiceConstante.SERVER_STATUS oldStatus;

	// Synchronized because it runs both from menu handlers and through updateStatus. With refresh
	// it first asks the service for status and user. Icon and menu changes happen only when the
	// server status differs from oldStatus: at startup both are null so nothing changes; a first
	// SERV_OPEN switches to the on icon and enables the entries, and a repeated SERV_OPEN does
	// nothing.
	public synchronized void updateMenu(boolean refresh) {

		if (refresh) {
			clientHandler.refreshStatus();
			clientHandler.refreshUser();
		}

		if (clientHandler.getScStatus() == IServiceConstante.SC_STATUS.SC_STARTED) {
			if (start != null)
				start.setEnabled(false);
			if (stop != null)
				stop.setEnabled(true);
		} else if (clientHandler.getScStatus() == IServiceConstante.SC_STATUS.SC_STOPPED) {
			if (start != null)
				start.setEnabled(true);
			if (stop != null)
				stop.setEnabled(false);
		}

		if (item != null) {
			IServiceConstante.SERVER_STATUS servStatus = clientHandler.getServStatus();
			if (oldStatus != servStatus) {
				// A non-null status other than SERV_CLOSED changes the display only when it is
				// SERV_OPEN; any other status is just recorded in oldStatus.
				if (servStatus != null && !servStatus.equals(IServiceConstante.SERVER_STATUS.SERV_CLOSED)) {
					if (servStatus.equals(IServiceConstante.SERVER_STATUS.SERV_OPEN)) {
						if (!new File("hideicon.txt").exists())
							item.setImage(imageon);
						menuConfigLecteur.setEnabled(true);
						subMenuMess.setEnabled(true);
					}
				} else {
					// Null or SERV_CLOSED shows the off icon and disables Messages; the reader
					// configuration entry keeps its state.
					if (!new File("hideicon.txt").exists())
						item.setImage(imageoff);
					subMenuMess.setEnabled(false);
				}
				oldStatus = servStatus;
			}
		}

	}

	// syncExec runs updateMenu on the UI thread and blocks the caller until it is done, so the
	// client may call this from any thread. Skipped once flag is false, as the display may be
	// shutting down.
	public void updateStatus() {
		if (!flag)
			return;
		try {
			display.syncExec(new Runnable() {
				@Override
				public void run() {
					updateMenu(false);
				}
			});
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// A closed or silent server stops the tray client too.
		if (clientHandler.serverClosed() || clientHandler.serverNotResponding())
			signalStop();
	}

	// Applies the local effect of a command after it was sent: QUIT ends the run loop,
	// RELOAD_GALSS reloads the GALSS setup, and other events need nothing here.
	private void responseEvent(ILecteurUIConstante.LECTEUR_EVENT event, final ArrayList<ByteArray> lstRet) {
		switch (event) {
		case QUIT:
			LogManager.getInstance().message("Arret de l'interface client");
			flag = false;
			// Wakes a sleeping event loop so it rechecks flag at once.
			if (display != null)
				display.wake();
			break;
		case RELOAD_GALSS:
			try {
				GalssManager.getInstance().reloadGalss();
			} catch (ExceptionMelmevan e1) {
				e1.printStackTrace();
			}
			break;
		default:
			// do nothing
			break;
		}

	};

	// Work item given to clientHandler.sendSignal: sends one event as a command, optionally shows
	// the error in a message box, then applies responseEvent.
	private class SignalEvent implements Runnable {
		ILecteurUIConstante.LECTEUR_EVENT event;
		final boolean showErr;

		public SignalEvent(final ILecteurUIConstante.LECTEUR_EVENT event, boolean showErr) {
			this.event = event;
			this.showErr = showErr;
		}

		@Override
		public void run() {
			try {
				clientHandler.sendCmd(event);
			} catch (ExceptionMelmevan e) {
				e.printStackTrace();
				if (showErr)
					setMessageBoxError(e.getMessage());
			}
			// Runs even when the command failed, so a QUIT still stops the UI if the service
			// cannot be reached.
			responseEvent(event, null);
		}
	}

	// Work item that sends the notification flag chosen in the Messages submenu.
	private class SignalNotify implements Runnable {
		boolean notify;

		public SignalNotify(boolean notify) {
			this.notify = notify;
		}

		@Override
		public void run() {
			clientHandler.sendCmdNotify(notify);
		}
	}

	private void signalEvent(final ILecteurUIConstante.LECTEUR_EVENT event) throws ExceptionMelmevan {
		clientHandler.sendSignal(new SignalEvent(event, true));
	}

	private void signalEvent(final ILecteurUIConstante.LECTEUR_EVENT event, final boolean showErr) throws ExceptionMelmevan {
		clientHandler.sendSignal(new SignalEvent(event, showErr));
	}

	// When the service is not stopped, QUIT goes to it without an error box and the runnable stops
	// the UI once it has tried to send; when it is already stopped, the UI stops directly.
	@Override
	public void signalStop() {
		try {
			if (clientHandler.getServStatus() != IServiceConstante.SERVER_STATUS.SERV_STOPPED)
				signalEvent(ILecteurUIConstante.LECTEUR_EVENT.QUIT, false);
			else
				responseEvent(ILecteurUIConstante.LECTEUR_EVENT.QUIT, null);
		} catch (ExceptionMelmevan e) {
			e.printStackTrace();
		}
	}

	// resourceFirst is passed through to LoadImage; the on icon uses true and the off icon false.
	private Image loadImage(String imgPath, boolean resourceFirst) {
		return LoadImage.loadImageIcon(display, LecteurClientDisplay.class, imgPath, resourceFirst);
	}

	// Creates a push item labelled with the event's text whose selection calls callBack with that
	// item and event.
	private MenuItem createMenuItem(Menu menu, final ILecteurUIConstante.LECTEUR_EVENT callback) {
		final MenuItem mi = new MenuItem(menu, SWT.PUSH);
		mi.setText(callback.getLibelle());
		mi.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				callBack(mi, callback);
			}
		});
		return mi;
	}

	@Override
	public void signalRestart(ILaunchMessage.EXIT_LEVEL level) {
	}

	// Log view whose content comes from the service rather than from local listeners.
	class LogListenerClient extends LogListenerUI {
		public LogListenerClient(INotificationMessage notification) {
			super(notification);
		}

		public void updateCouples() {
			try {
				// Clears first, so a failed request leaves an empty list instead of stale lines.
				clear();
				receveSegment(clientHandler.sendCmdShowLog());
			} catch (ExceptionMelmevan e) {
				e.printStackTrace();
			}
		};
	}

	// Runs the reader and PIN prompt on the UI thread and waits for it. paramPS is changed in
	// place and returned; any exception inside is swallowed, so the caller may get it back
	// unchanged.
	@Override
	public ParamLecteur getLecteur(final ParamLecteur paramPS, final String text, final boolean askCode) {
		display.syncExec(new Runnable() {
			@Override
			public void run() {
				try {
					internalGetLecteur(paramPS, text, askCode);
				} catch (Exception e) {
				}
			}
		});
		return paramPS;
	}

	// Asks for a PIN only when none is set and askCode is true, and for a reader only when its
	// number is 0. Example: reader 3 with a PIN given returns reader -3 without a dialog; reader 2
	// with an empty PIN and askCode opens a PIN-only dialog, and on validation sets the PIN and
	// returns reader -2.
	public ParamLecteur internalGetLecteur(ParamLecteur paramPS, String text, boolean askCode) {
		try {
			boolean askcodepin = paramPS.getCodepin().length() == 0 && askCode;
			boolean asklecteur = paramPS.getLecteur() == 0;
			if (!askcodepin && !asklecteur) {
				// a reader number that was already given is returned negated
				if (!asklecteur) {
					paramPS.setLecteur(-paramPS.getLecteur());
				}
				return paramPS;
			}
			// The dialog offers as many readers as the GALSS configuration has channels.
			int nblecteur = GalssManager.getInstance().getGalssIni().nbcanaux;
			LecteurDialog ld = new LecteurDialog(new Shell(display, SWT.PRIMARY_MODAL), nblecteur, SWT.NULL);
			ld.setInputs(asklecteur, askcodepin);
			if (askcodepin && asklecteur) {
				// String.valueOf turns a null text into the word null in the title.
				ld.setText(new StringBuilder(String.valueOf(text)).append(SELECTION_LECTEUR_ET_SAISIE_DU_CODE_PORTEUR).toString());
			}
			if (askcodepin && !asklecteur) {
				ld.setText(new StringBuilder(String.valueOf(text)).append(SAISIE_DU_CODE_PIN).toString());
			}
			if (!askcodepin && asklecteur) {
				ld.setText(new StringBuilder(String.valueOf(text)).append(SELECTION_LECTEUR).toString());
			}
			ld.setButtonPasDeLecture(false);
			ld.open();
			ld.getParent().dispose();
			// When the dialog is not validated nothing is changed, so a given reader number then
			// stays positive.
			if (ld.getResult() == LecteurDialog.VALIDE) {
				if (askcodepin) {
					paramPS.setCodepin(ld.getCode());
				}
				if (asklecteur) {
					paramPS.setLecteur(ld.getLecteur());
				}
				if (!asklecteur) {
					paramPS.setLecteur(-paramPS.getLecteur());
				}
			}
		} catch (Exception e) {
		}
		return paramPS;
	}

	// Same as the full overload with no header row and no header format.
	@Override
	public int select(String name, ArrayList<GroupData> l, FormatLigne[] fligne) {
		return select(name, l, null, null, fligne);
	}

	@Override
	public int select(String name, List<GroupData> l, GroupData header, FormatLigne fheader, FormatLigne[] fligne) {
		return SelectionListDialog.select(name, l, header, fheader, fligne, null);
	}

	// Runs on the default display and only when initSystray created a tooltip. The old balloon is
	// disposed and a new one built each time, attached to the tray item when there is one, with
	// auto-hide turned off.
	@Override
	public void showBallonTooltips(final String message) {
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				if (tip != null) {
					tip.dispose();
					tip = new ToolTip(shell, SWT.BALLOON);
					tip.setVisible(false);
					tip.setMessage(message);
					if (item != null)
						item.setToolTip(tip);
					tip.setAutoHide(false);
					tip.setVisible(true);
				}
			}
		});
	}

	@Override
	public void setMessageBox(final String string, final String title, final int swt) {
		// Nothing is shown once the default display is disposed, such as after run has ended.
		if (Display.getDefault().isDisposed())
			return;
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				// Each box gets its own shell, disposed once the modal box returns.
				MessageBox mb = new MessageBox(new Shell(display), swt);
				mb.setMessage(string);
				mb.setText(title);
				mb.getParent().setFocus();
				mb.open();
				mb.getParent().dispose();
			}
		});
	}

	public void setMessageBoxError(String string) {
		setMessageBox(string, "Erreur", SWT.OK | SWT.ICON_ERROR | SWT.APPLICATION_MODAL);
	}

	@Override
	public void setMessageBoxInfo(String string) {
		setMessageBox(string, "Info", SWT.OK | SWT.ICON_INFORMATION | SWT.APPLICATION_MODAL);
	}

	// Only INFOBULLE messages become a balloon; other types are ignored here.
	public void displayNotification(NotificationQueue.NotificationMess mess) {
		if (IServiceConstante.TYPE_MESSAGE.INFOBULLE.equals(mess.getType()))
			showBallonTooltips(mess.getMessage());
	}

	@Override
	public SectionConfigLecteur getConfigLecteur() throws ExceptionMelmevan {
		// Builds LoadConfig on first use; saveConfigLecteur and the CONFIG_SERVER and REDEMARRER
		// entries use this same instance.
		if (loadConfig == null)
			loadConfig = new LoadConfig();
		return loadConfig.getModSSVIni().getData().getConfigSSV();
	}

	@Override
	public void saveConfigLecteur() throws ExceptionMelmevan {
		loadConfig.saveModSSVIni();
	}

	@Override
	public void reloadConfigLecteur() throws ExceptionMelmevan {
		// Sends RESSLEC to the service, with errors shown in a message box.
		signalEvent(ILecteurUIConstante.LECTEUR_EVENT.RESSLEC);
	}

	@Override
	public void configureDialog(ConfigLecteurDialog dlg) {
		// The close listener ties the lock taken in callBack to the closing of this dialog.
		dlg.setImage(imageon);
		dlg.addCloseListener(lockConfigLecteur);
	}

	@Override
	public Runnable createRunnableConfig(String... args) throws ExceptionMelmevan {
		// Looks up the configurationLecteur module in the module directory's list and builds a
		// runnable that launches it with the given args.
		LaunchModules launch = new LaunchModules(MyProperties.getModuleDir());
		CallModule cmConfigLecteur = launch.getModulesIni().getModule("configurationLecteur");
		return launch.createRunModule(cmConfigLecteur, args);
	}

}
