package melmevan.net.server;

import melmevan.exception.ExceptionMelmevan;
import melmevan.exception.OperationNonPermise;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.Supplier;

/**
 * Serveur TCP : chaque connexion acceptee devient un CommunicationFlow remis a un traitement neuf.
 * Les connexions sont servies l'une apres l'autre, sur le fil du serveur.
 */
public class Server implements Runnable {

	private final InetAddress adresse;
	private final int port;
	private final CommunicationCore core;
	private final Supplier<? extends AbstractCommunicationCore> traitements;
	private ServerSocket serverSocket;
	private Thread thread;

	/**
	 * @param adresse adresse d'ecoute, null pour toutes les interfaces
	 */
	public Server(InetAddress adresse, int port, CommunicationCore core, Supplier<? extends AbstractCommunicationCore> traitements) {
		this.adresse = adresse;
		this.port = port;
		this.core = core;
		this.traitements = traitements;
	}

	public synchronized void start() throws ExceptionMelmevan {
		try {
			serverSocket = new ServerSocket(port, 50, adresse);
		} catch (IOException e) {
			throw new OperationNonPermise("Ecoute impossible sur le port " + port + " : " + e.getMessage());
		}
		thread = new Thread(this, "Serveur:" + getPort());
		thread.start();
	}

	@Override
	public void run() {
		ServerSocket ss = serverSocket;
		while (!ss.isClosed()) {
			try (Socket s = ss.accept()) {
				AbstractCommunicationCore traitement = traitements.get();
				try {
					traitement.run(core.createFlow(s));
				} catch (ExceptionMelmevan e) {
					traitement.logFile.add(e.createLogInfo());
				} catch (IOException | RuntimeException e) {
					traitement.logFile.add(new OperationNonPermise(e).createLogInfo());
				}
			} catch (IOException e) {
				// accept fails once stop() closed the socket
			}
		}
	}

	public synchronized void stop() {
		try {
			if (serverSocket != null)
				serverSocket.close();
		} catch (IOException e) {
			ExceptionMelmevan.ignore(e, "server.stop");
		}
	}

	/**
	 * Attend la fin du fil du serveur apres stop().
	 */
	public void join() throws InterruptedException {
		if (thread != null)
			thread.join();
	}

	public synchronized boolean isOpen() {
		return serverSocket != null && !serverSocket.isClosed();
	}

	/** Port d'ecoute effectif (utile avec le port 0). */
	public synchronized int getPort() {
		return serverSocket != null ? serverSocket.getLocalPort() : port;
	}
}
