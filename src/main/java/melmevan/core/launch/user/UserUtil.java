package melmevan.core.launch.user;

import melmevan.filemanager.log.LogManager;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.StandardOpenOption;

/**
 * Une seule instance d'une application par utilisateur.
 */
public class UserUtil {

	/** Garde le verrou pendant toute la vie du programme. */
	private static FileLock verrou;

	/**
	 * Verrouille le fichier &lt;tmp&gt;/app_user.lock ; s'il l'est deja, l'application tourne deja
	 * pour cet utilisateur et ce programme s'arrete.
	 */
	public static void lockUser(String user, String app) {
		File f = new File(System.getProperty("java.io.tmpdir"), app + "_" + user + ".lock");
		try {
			FileChannel ch = FileChannel.open(f.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
			verrou = ch.tryLock();
		} catch (IOException | OverlappingFileLockException e) {
			verrou = null;
		}
		if (verrou == null) {
			LogManager.getInstance().message(app + " est deja lance pour " + user);
			System.exit(0);
		}
	}
}
