/*
 * Starts the server core with no display on a background thread, then drives it through a
 * UIServiceClient the way a taskbar client would. The steps run in a fixed order: poll until the
 * status is known, read the service log, subscribe to notifications, stop the server, then quit
 * it. Notifications arrive through the IUpdateStatus callback and are collected in a list the
 * assertions read. An exception from serve is only printed, so the status assertions are what
 * reveal a failed start.
 */
package melmevan.core.launch.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import melmevan.SSVFunction.CSVDefinitionBloc;
import melmevan.core.launch.service.IServiceConstante;
import melmevan.core.launch.service.ini.DSIniManager;
import melmevan.filemanager.log.LogFile;
import melmevan.filemanager.log.LogManager;
import melmevan.lecteur.serveur.Core;
import melmevan.lecteur.ui.constante.ILecteurUIConstante;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/**
 * Le service UI du module sans affichage, tel qu'un client de la barre des taches le voit.
 */
class UIServiceClientTest {

	@Test
	void etatLogNotificationsArretEtQuit() throws Exception {
		// Set before the core is created so it starts without a display; as a system property it
		// stays set for the rest of the JVM.
		System.setProperty("nodisplay", "true");
		CSVDefinitionBloc.getInstance();
		Core core = new Core();
		Thread fil = new Thread(() -> {
			try {
				core.serve(0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		fil.start();

		List<String> notifications = new CopyOnWriteArrayList<String>();
		LogFile lf = LogManager.getInstance().getLogFile(ILecteurUIConstante.desktop);
		DSIniManager ds = DSIniManager.getInstance("desktop.ini");
		// The client section of desktop.ini is used when present; otherwise the client connects on
		// port 9875.
		ConnectionServiceClient csc = ds.getSectionClient() == null ? new ConnectionServiceClient(9875, lf, "service")
				: new ConnectionServiceClient(ds.getSectionClient(), lf, "service");
		UIServiceClient client = new UIServiceClient("lecteur", csc, new UIServiceClient.IUpdateStatus() {
			@Override
			public void updateStatus() {
			}

			@Override
			public void displayNotification(NotificationQueue.NotificationMess mess) {
				// Stored as type:message, for example INFOBULLE:text, in a copy-on-write list so
				// the callback can add while the test reads.
				notifications.add(mess.getType() + ":" + mess.getMessage());
			}
		}, lf);
		// Polls up to 100 times at 100 ms each, about 10 seconds, because the core thread may
		// still be starting when the client first asks.
		for (int i = 0; i < 100 && client.getServStatus() == null; i++) {
			Thread.sleep(100);
			client.refreshStatus();
		}
		assertEquals(IServiceConstante.SERVER_STATUS.SERV_OPEN, client.getServStatus());
		assertEquals(IServiceConstante.SC_STATUS.SC_STARTED, client.getScStatus());

		LogManager.getInstance().message("essai du log du service");
		// The message logged just before must be the end of one of the returned log lines.
		assertTrue(client.sendCmdShowLog().stream().anyMatch(b -> b.convertToString().endsWith("essai du log du service")));

		client.sendCmdNotify(true);
		client.createTask();
		// Pause so the subscription and the task are in place before the tooltips are triggered.
		Thread.sleep(1500);
		Core.iMessage.showBallonTooltips("Lecture Carte Vitale en cours");
		// The empty tooltip must produce no notification: the expected list holds only the first
		// message.
		Core.iMessage.showBallonTooltips("");
		// Waits up to 5 seconds for the first notification to arrive.
		for (int i = 0; i < 50 && notifications.isEmpty(); i++)
			Thread.sleep(100);
		client.exitTask();
		assertEquals(List.of("INFOBULLE:Lecture Carte Vitale en cours"), notifications);

		client.sendCmd(ILecteurUIConstante.LECTEUR_EVENT.STOP_SERVER);
		client.refreshStatus();
		assertEquals(IServiceConstante.SERVER_STATUS.SERV_STOPPED, client.getServStatus());
		assertEquals(IServiceConstante.SC_STATUS.SC_STOPPED, client.getScStatus());

		client.sendCmd(ILecteurUIConstante.LECTEUR_EVENT.QUIT);
		// QUIT must make serve return, so the thread finishes within 15 seconds.
		fil.join(15000);
		assertFalse(fil.isAlive());
		// Three refresh attempts against the closed server come before serverNotResponding is
		// expected to be true.
		for (int i = 0; i < 3; i++)
			client.refreshStatus();
		assertTrue(client.serverNotResponding());
	}
}
