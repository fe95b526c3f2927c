package melmevan.ui.ressource;

import java.io.File;
import java.io.InputStream;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * Chargement des icônes : fichier (chemin relatif au dossier courant) ou ressource à côté de la
 * classe d'ancrage.
 */
public class LoadImage {

	/**
	 * Returns a new Image owned by the caller, or null when neither source gives one. With
	 * resourceFirst the resource next to the anchor is tried before the file, otherwise after it.
	 */
	public static Image loadImageIcon(Display display, Class<?> anchor, String path, boolean resourceFirst) {
		Image img = resourceFirst ? fromResource(display, anchor, path) : fromFile(display, path);
		if (img == null) {
			img = resourceFirst ? fromFile(display, path) : fromResource(display, anchor, path);
		}
		return img;
	}

	private static Image fromFile(Display display, String path) {
		try {
			return new File(path).isFile() ? new Image(display, path) : null;
		} catch (RuntimeException e) {
			System.err.println("Image illisible " + path + " : " + e);
			return null;
		}
	}

	private static Image fromResource(Display display, Class<?> anchor, String path) {
		try (InputStream in = anchor.getResourceAsStream(path)) {
			return in == null ? null : new Image(display, in);
		} catch (Exception e) {
			System.err.println("Image illisible " + path + " : " + e);
			return null;
		}
	}
}
