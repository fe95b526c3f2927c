/*
 * Client side of the local UI service: each envoyer call opens a new loopback socket, sends the
 * whole request, reads the whole response and closes the socket. It uses the same block frame
 * mode, timeout and NACK count as CommunicationServiceListener, so the two ends agree on the
 * protocol.
 */
package melmevan.core.launch.listener;

import melmevan.communication.TrameReader;
import melmevan.communication.TrameWrite;
import melmevan.communication.protocole.Protocole;
import melmevan.exception.ExceptionMelmevan;
import melmevan.exception.OperationNonPermise;
import melmevan.filemanager.log.LogFile;
import melmevan.structure.SectionServer;
import melmevan.util.ByteArray;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;

/**
 * Connexion d'un client au service UI de la machine locale : une requete et sa reponse par
 * connexion, comme CommunicationServiceListener les attend.
 */
public class ConnectionServiceClient {

	private final int port;
	private final LogFile logFile;
	private final String name;

	public ConnectionServiceClient(int port, LogFile lf, String name) {
		this.port = port;
		this.logFile = lf;
		this.name = name;
	}

	public ConnectionServiceClient(SectionServer s, LogFile lf, String name) {
		this(s.port, lf, name);
	}

	public ArrayList<ByteArray> envoyer(ArrayList<ByteArray> requete) throws ExceptionMelmevan {
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
			// Socket read timeout in milliseconds, set alongside the frame reader's own timeout.
			s.setSoTimeout(CommunicationServiceListener.DELAI);
			TrameReader r = new TrameReader(s.getInputStream(), TrameReader.MODE.BLOC);
			r.setTimeOut(CommunicationServiceListener.DELAI);
			Protocole p = new Protocole(r, new TrameWrite(s.getOutputStream(), TrameReader.MODE.BLOC));
			p.setName(name);
			p.setAckControl(true);
			p.setCountNack(CommunicationServiceListener.MAX_NACK);
			p.modeSend(requete, false);
			return p.modeReceve(true);
		} catch (IOException e) {
			// Connection or I/O failures are logged and rethrown as OperationNonPermise naming the
			// port; try-with-resources closes the socket in every case.
			ExceptionMelmevan em = new OperationNonPermise(name + " : service injoignable sur le port " + port + " (" + e.getMessage() + ")");
			logFile.add(em.createLogInfo());
			throw em;
		}
	}
}
