package melmevan.lecteur.serveur;

import melmevan.SSVFunction.CSVDefinitionBloc;
import melmevan.SSVFunction.LoadDLL;
import melmevan.communication.TrameReader;
import melmevan.core.launch.ILaunchMessage;
import melmevan.exception.ExceptionMelmevan;
import melmevan.filemanager.log.LogManager;
import melmevan.lecteur.config.LoadConfig;
import melmevan.lecteur.serveur.traitement.ServerCore;
import melmevan.lecteur.serveur.ui.LecteurDisplayFactory;
import melmevan.lecteur.ui.core.ILaunchDisplay;
import melmevan.lecteur.ui.core.ILecteurServer;
import melmevan.net.server.CommunicationCore;
import melmevan.net.server.Server;

/**
 * Coeur du module "lecteur" : le serveur des cartes et son affichage.
 */
public class Core implements ILecteurServer {

	/** Delai de reception d'une requete, en millisecondes. */
	private static final int DELAI_RECEPTION = 30000;
	private static final int MAX_NACK = 3;

	public static ILaunchDisplay iMessage;

	private Server server;
	private volatile ILaunchMessage.EXIT_LEVEL exitLevel = ILaunchMessage.EXIT_LEVEL.ARRET;

	/**
	 * Lancement depuis le repertoire du module (celui qui contient config/).
	 */
	public static void main(String[] args) {
		LogManager.getInstance();
		// SSVDataGroup trouve ses definitions de groupes par le ServiceManager
		CSVDefinitionBloc.getInstance();
		Core core = new Core();
		Runtime.getRuntime().addShutdownHook(new LoadDLL.CloseDLLThread());
		try {
			core.serve(new LoadConfig().loadModSSVIni(Core.class).getData().getServer().port);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
		System.exit(0);
	}

	/**
	 * Cree l'affichage, ouvre le serveur sur port et execute l'affichage jusqu'a son arret ; le tout
	 * recommence tant qu'un redemarrage est demande.
	 */
	public void serve(int port) throws ExceptionMelmevan {
		do {
			exitLevel = ILaunchMessage.EXIT_LEVEL.ARRET;
			iMessage = LecteurDisplayFactory.createDisplay(this);
			startServer(port);
			try {
				iMessage.run();
			} finally {
				stopServer();
			}
		} while (exitLevel == ILaunchMessage.EXIT_LEVEL.REDEMARRAGE);
	}

	/**
	 * Serveur des cartes : chaque connexion est traitee par un ServerCore neuf.
	 */
	public void startServer(int port) throws ExceptionMelmevan {
		CommunicationCore cc = new CommunicationCore(TrameReader.MODE.LIGNE, DELAI_RECEPTION, false, MAX_NACK, ServerCore.logOperation);
		server = new Server(null, port, cc, ServerCore::new);
		server.start();
	}

	@Override
	public Server getServer() {
		return server;
	}

	@Override
	public void release() {
		LoadDLL.endDLL();
	}

	@Override
	public void stopServer() {
		if (server != null)
			server.stop();
	}

	@Override
	public void reStart() {
		restartFile(ILaunchMessage.EXIT_LEVEL.REDEMARRAGE);
	}

	@Override
	public void restartFile(ILaunchMessage.EXIT_LEVEL level) {
		exitLevel = level;
	}
}
