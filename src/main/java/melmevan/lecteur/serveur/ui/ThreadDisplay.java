/*
 * Runs the SWT interface of the reader module. init creates the display, shell and log listener,
 * and initSystray adds the tray icon, balloon and popup menu. run then loops over SWT events until
 * signalStop clears flag. Requests from other threads (message boxes, balloons, reader choice) go
 * through exec, which hands them to the display thread and blocks until they finish. Menu choices
 * reach callBack on the display thread, and quit or restart ends the loop, after which run
 * disposes the tray item, image and shell.
 */
package melmevan.lecteur.serveur.ui;

import melmevan.core.launch.ILaunchMessage;
import melmevan.filemanager.log.LogManager;
import melmevan.lecteur.config.ParamLecteur;
import melmevan.lecteur.ui.client.LecteurClientDisplay;
import melmevan.lecteur.ui.constante.ILecteurUIConstante;
import melmevan.lecteur.ui.core.ConfigVitaleUI;
import melmevan.lecteur.ui.core.ILaunchDisplay;
import melmevan.lecteur.ui.core.ILecteurServer;
import melmevan.table.util.FormatLigne;
import melmevan.ui.dialog.SelectionListDialog;
import melmevan.ui.dialog.ShowLog;
import melmevan.ui.log.LogListenerUI;
import melmevan.ui.ressource.LoadImage;
import melmevan.util.GroupData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolTip;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;

/**
 * Affichage dans le processus du module lecteur (non headless) : icône de la barre des tâches,
 * info-bulles et dialogues des commandes (lecteur, code porteur, bénéficiaire). init, initSystray
 * et run doivent être appelés sur le même fil, qui devient celui de l'affichage ; les fils des
 * commandes passent par syncExec.
 */
public class ThreadDisplay implements ILaunchDisplay, ILecteurUIConstante {

	private final ILecteurServer core;

	private Display display;

	private Shell shell;

	private TrayItem item;

	private ToolTip tip;

	private Image imageon;

	private LogListenerUI logListener;

	/**
	 * Volatile because signalStop can be called from another thread while run reads the flag on
	 * the display thread.
	 */
	volatile boolean flag = true;

	public ThreadDisplay(ILecteurServer core) {
		this.core = core;
	}

	public void init() {
		display = Display.getDefault();
		shell = new Shell(display);
		logListener = new LogListenerUI(this);
	}

	public void initSystray() {
		Tray tray = display.getSystemTray();
		// Without a system tray neither balloon nor menu is created; tip stays null, which
		// showBallonTooltips checks before using it.
		if (tray == null) {
			LogManager.getInstance().message("System Tray n'est pas applicable");
			return;
		}
		// A file hideicon.txt in the working directory suppresses the icon; the balloon and menu
		// are still built, but with no item the menu has no trigger and balloons are not attached
		// to it.
		if (!new File("hideicon.txt").exists()) {
			item = new TrayItem(tray, SWT.NONE);
			imageon = LoadImage.loadImageIcon(display, LecteurClientDisplay.class, ConfigVitaleUI.getInstance().getSystrayProp("imageon", "icons/VON.ICO"), true);
			item.setImage(imageon);
			item.setToolTipText(ConfigVitaleUI.getInstance().getSystrayProp("tooltip", "Module de Lecture de Carte"));
		}
		tip = new ToolTip(shell, SWT.BALLOON);
		final Menu menu = new Menu(shell, SWT.POP_UP);
		// The menu holds three entries, in this order: show log, restart, quit.
		for (LECTEUR_EVENT ev : new LECTEUR_EVENT[] { LECTEUR_EVENT.DISPLAY_LOG, LECTEUR_EVENT.REDEMARRER, LECTEUR_EVENT.QUIT }) {
			MenuItem mi = new MenuItem(menu, SWT.PUSH);
			mi.setText(ev.getLibelle());
			mi.addListener(SWT.Selection, e -> callBack(ev));
		}
		if (item != null) {
			item.addListener(SWT.MenuDetect, e -> menu.setVisible(true));
		}
	}

	public void registerLog() {
		LogManager.systemListener(logListener);
		LogManager.getInstance().addListener(logListener);
	}

	private void callBack(LECTEUR_EVENT event) {
		try {
			switch (event) {
			case QUIT:
				signalStop();
				break;
			case REDEMARRER:
				// Restart asks the core to restart, then ends the loop exactly as quit does.
				core.reStart();
				signalStop();
				break;
			case DISPLAY_LOG:
				ShowLog sl = new ShowLog(shell, SWT.NONE);
				sl.setLogListenerUi(logListener);
				sl.setImage(imageon);
				sl.open();
				break;
			default:
				break;
			}
		} catch (Throwable e) {
			// Errors of a menu action are only printed, so the event loop keeps running.
			e.printStackTrace();
		}
	}

	/** The event loop; it returns after signalStop, once the tray and shell are disposed. */
	@Override
	public void run() {
		while (flag && !shell.isDisposed()) {
			try {
				if (!display.readAndDispatch())
					display.sleep();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		if (item != null)
			item.dispose();
		if (imageon != null)
			imageon.dispose();
		shell.dispose();
	}

	@Override
	public void signalStop() {
		flag = false;
		// wake makes a pending display.sleep in run return so the loop sees the cleared flag; it
		// is skipped once the display is disposed.
		if (!display.isDisposed())
			display.wake();
	}

	@Override
	public void signalRestart(ILaunchMessage.EXIT_LEVEL level) {
		// The core is told the exit level before the loop is stopped.
		core.restartFile(level);
		signalStop();
	}

	@Override
	public void setMessageBox(final String message, final String title, final int swt) {
		exec(() -> {
			MessageBox mb = new MessageBox(shell, swt);
			mb.setMessage(message);
			mb.setText(title);
			mb.open();
		});
	}

	@Override
	public void setMessageBoxInfo(String message) {
		setMessageBox(message, "Info", SWT.OK | SWT.ICON_INFORMATION | SWT.APPLICATION_MODAL);
	}

	/** An empty message hides the balloon. */
	@Override
	public void showBallonTooltips(final String message) {
		exec(() -> {
			if (tip == null || tip.isDisposed())
				return;
			tip.setVisible(false);
			if (message == null || message.isEmpty())
				return;
			tip.setMessage(message);
			if (item != null)
				item.setToolTip(tip);
			tip.setVisible(true);
		});
	}

	@Override
	public int select(String title, ArrayList<GroupData> lst, FormatLigne[] fligne) {
		return select(title, lst, null, null, fligne);
	}

	@Override
	public int select(String title, List<GroupData> lst, GroupData header, FormatLigne fheader, FormatLigne[] fligne) {
		// Unlike the message and reader dialogs, this call does not go through exec and runs on
		// the calling thread.
		return SelectionListDialog.select(title, lst, header, fheader, fligne, null);
	}

	/** Same reader and PIN dialog as the tray client, run on the display thread. */
	@Override
	public ParamLecteur getLecteur(final ParamLecteur param, final String title, final boolean askCode) {
		// The same param object is returned; the dialog works on it on the display thread, and if
		// the display is already disposed it comes back untouched.
		exec(() -> new LecteurClientDisplay().internalGetLecteur(param, title, askCode));
		return param;
	}

	/**
	 * Once the display is disposed, requests are dropped; otherwise syncExec blocks the caller
	 * until r has run.
	 */
	private void exec(Runnable r) {
		if (!display.isDisposed())
			display.syncExec(r);
	}
}
