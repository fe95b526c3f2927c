package melmevan.exception;

import melmevan.filemanager.TypeFile;

/** Erreur d acces a un fichier ou un repertoire. */
public class FileException extends ExceptionMelmevan {
	private static final long serialVersionUID = 1L;

	public FileException(String message, Throwable cause, TypeFile typeFile) {
		super(message + " (" + typeFile + ")", cause, 0);
	}
}
