package melmevan.net.server;

import melmevan.communication.TrameReader;
import melmevan.communication.protocole.DumpTrame;
import melmevan.filemanager.log.IDump;
import melmevan.filemanager.log.LogFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Reglages des echanges d'un serveur (mode des trames, delai, acquittement) et creation du flux de
 * chaque connexion.
 */
public class CommunicationCore {

	private final TrameReader.MODE mode;
	private final int timeOut;
	private final boolean useack;
	private final int maxnack;
	private final LogFile dumpLog;

	/**
	 * @param timeOut delai de reception d'un message en millisecondes
	 * @param dumpLog log ou chaque echange est trace
	 */
	public CommunicationCore(TrameReader.MODE mode, int timeOut, boolean useack, int maxnack, LogFile dumpLog) {
		this.mode = mode;
		this.timeOut = timeOut;
		this.useack = useack;
		this.maxnack = maxnack;
		this.dumpLog = dumpLog;
	}

	public CommunicationFlow createFlow(Socket s) throws IOException {
		s.setSoTimeout(timeOut);
		CommunicationFlow f = new CommunicationFlow();
		f.input = s.getInputStream();
		f.output = s.getOutputStream();
		f.inetAddress = s.getInetAddress();
		f.mode = mode;
		f.timeOut = timeOut;
		f.useack = useack;
		f.maxnack = maxnack;
		f.log = new DumpTrame(dumpLog, f.inetAddress.getHostAddress());
		return f;
	}

	/**
	 * Une connexion : ses flux, son correspondant et ses reglages.
	 */
	public static class CommunicationFlow {
		private InputStream input;
		private OutputStream output;
		private InetAddress inetAddress;
		private TrameReader.MODE mode;
		private int timeOut;
		private IDump log;
		private boolean useack;
		private int maxnack;

		public InputStream getInput() {
			return input;
		}

		public OutputStream getOutput() {
			return output;
		}

		public TrameReader.MODE getMode() {
			return mode;
		}

		public int getTimeOut() {
			return timeOut;
		}

		public InetAddress getInetAddress() {
			return inetAddress;
		}

		public IDump getLog() {
			return log;
		}

		public boolean isUseack() {
			return useack;
		}

		public int getMaxnack() {
			return maxnack;
		}
	}
}
