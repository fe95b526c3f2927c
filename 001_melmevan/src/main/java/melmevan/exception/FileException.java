package melmevan.exception;

import melmevan.filemanager.TypeFile;

/** Erreur d acces a un fichier ou un repertoire. */
public class FileException extends ExceptionMelmevan {
	private static final long serialVersionUID = 1L;

	private final TypeFile typeFile;

	public FileException(String message, Throwable cause, TypeFile typeFile) {
		super(message + " (" + typeFile + ")", cause, 0);
		this.typeFile = typeFile;
	}

	public TypeFile getTypeFile() {
		return typeFile;
	}
}
