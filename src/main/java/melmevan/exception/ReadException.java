/*
 * Unreadable-content error; as a FileException its message gets the file type appended and its
 * code is 0.
 */
package melmevan.exception;

import melmevan.filemanager.TypeFile;

/** Contenu de fichier illisible. */
public class ReadException extends FileException {
	private static final long serialVersionUID = 1L;

	public ReadException(String message, Throwable cause, TypeFile typeFile) {
		super(message, cause, typeFile);
	}
}
