package melmevan.net.server;

import melmevan.exception.ExceptionMelmevan;
import melmevan.filemanager.log.ILogID;
import melmevan.filemanager.log.LogFile;
import melmevan.filemanager.log.LogManager;

/**
 * Traitement d'une connexion acceptee par un Server.
 */
public abstract class AbstractCommunicationCore {

	protected final LogFile logFile;

	/** Connexion en cours. */
	protected CommunicationCore.CommunicationFlow communicationFlow;

	protected AbstractCommunicationCore(LogFile lf) {
		this.logFile = lf;
	}

	protected static LogFile createLogFile(ILogID.LogID id) {
		return LogManager.getInstance().getLogFile(id);
	}

	/**
	 * Traite l'echange porte par flow ; le Server ferme la connexion ensuite.
	 */
	public abstract void run(CommunicationCore.CommunicationFlow flow) throws ExceptionMelmevan;
}
