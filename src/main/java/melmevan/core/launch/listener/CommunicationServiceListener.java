/*
 * Binds the UI service to the loopback address only, so only local clients can connect, and hands
 * each connection's request to the service listener. open builds the server with block-mode
 * frames, acknowledgements, the DELAI timeout and the MAX_NACK limit; attendre joins the server
 * thread and close stops it. Each connection runs an Echange, which reads one full request, lets
 * traiter fill the response, sends it back, then closes the flow's log.
 */
package melmevan.core.launch.listener;

import melmevan.communication.TrameReader;
import melmevan.communication.TrameWrite;
import melmevan.communication.protocole.Protocole;
import melmevan.exception.ExceptionMelmevan;
import melmevan.filemanager.log.LogFile;
import melmevan.net.server.AbstractCommunicationCore;
import melmevan.net.server.CommunicationCore;
import melmevan.net.server.Server;
import melmevan.structure.SectionServer;
import melmevan.util.ByteArray;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;

/**
 * Ecoute du service UI sur la machine locale : une requete par connexion, trames en mode BLOC avec
 * acquittement, remise a l'AbstractServiceListener.
 */
public class CommunicationServiceListener {

	/**
	 * Shared with ConnectionServiceClient so both ends use the same timeout and NACK limit; on the
	 * client socket DELAI is in milliseconds.
	 */
	static final int DELAI = 10000;
	static final int MAX_NACK = 3;

	private final int port;
	private final LogFile logFile;
	private AbstractServiceListener serviceListener;
	private Server server;

	public CommunicationServiceListener(int port, AbstractServiceListener l, LogFile lf) {
		this.port = port;
		this.serviceListener = l;
		this.logFile = lf;
	}

	public CommunicationServiceListener(SectionServer s, AbstractServiceListener l, LogFile lf) {
		this(s.port, l, lf);
	}

	void setServiceListener(AbstractServiceListener l) {
		this.serviceListener = l;
	}

	/**
	 * Synchronized with close, so close sees the server that open has created.
	 */
	synchronized void open() throws ExceptionMelmevan {
		CommunicationCore cc = new CommunicationCore(TrameReader.MODE.BLOC, DELAI, true, MAX_NACK, null);
		server = new Server(InetAddress.getLoopbackAddress(), port, cc, Echange::new);
		server.start();
	}

	/**
	 * Attend la fermeture de l'ecoute.
	 */
	void attendre() {
		try {
			server.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	synchronized void close() {
		// Does nothing if open never ran or failed before the server was created.
		if (server != null)
			server.stop();
	}

	private class Echange extends AbstractCommunicationCore {

		Echange() {
			super(CommunicationServiceListener.this.logFile);
		}

		@Override
		public void run(CommunicationCore.CommunicationFlow flow) throws ExceptionMelmevan {
			TrameReader r = new TrameReader(flow.getInput(), flow.getMode());
			r.setTimeOut(flow.getTimeOut());
			Protocole p = new Protocole(r, new TrameWrite(flow.getOutput(), flow.getMode()));
			p.setName(flow.getInetAddress().toString());
			p.setLog(flow.getLog());
			p.setAckControl(flow.isUseack());
			p.setCountNack(flow.getMaxnack());
			ArrayList<ByteArray> reponse = new ArrayList<ByteArray>();
			// Receive, then send: one request and one response per connection, matching the
			// client's modeSend followed by modeReceve.
			serviceListener.traiter(p.modeReceve(false), reponse);
			p.modeSend(reponse, true);
			try {
				flow.getLog().close();
			} catch (IOException e) {
				ExceptionMelmevan.ignore(e, "service.dump");
			}
		}
	}
}
