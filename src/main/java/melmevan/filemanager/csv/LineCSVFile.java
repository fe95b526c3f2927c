/*
 * One CSV row as raw fields, with a header flag set by CSVFile and a lazily built T made through
 * T's String[] constructor.
 */
package melmevan.filemanager.csv;

import melmevan.exception.ExceptionMelmevan;
import melmevan.exception.ReadException;
import melmevan.filemanager.TypeFile;

import java.lang.reflect.Constructor;

/**
 * Ligne d'un fichier CSV ; sa donnee T est construite par le constructeur T(String[]).
 */
public class LineCSVFile<T> {
	private final String[] ligne;
	private final Class<T> clazz;
	private boolean entete = false;
	private T data = null;

	LineCSVFile(String[] ligne, Class<T> clazz) {
		this.ligne = ligne;
		this.clazz = clazz;
	}

	void setEntete(boolean entete) {
		this.entete = entete;
	}

	public boolean entete() {
		return entete;
	}

	public int getSize() {
		return ligne.length;
	}

	public String[] getLigne() {
		return ligne;
	}

	public T getData() throws ExceptionMelmevan {
		// Built on the first call and cached; a failed build leaves data null, so the next call
		// retries.
		if (data == null) {
			data = creer();
		}
		return data;
	}

	private T creer() throws ExceptionMelmevan {
		try {
			Constructor<T> c = clazz.getDeclaredConstructor(String[].class);
			c.setAccessible(true);
			// Passes a copy cast to Object so the array is one constructor argument and T cannot
			// alter the stored fields.
			return c.newInstance((Object) ligne.clone());
		} catch (ReflectiveOperationException | IllegalArgumentException e) {
			// Prefers the underlying cause, such as the exception thrown by T's constructor.
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			throw new ReadException("Ligne CSV illisible : " + String.join(CSVFile.SEPARATEUR, ligne), cause, TypeFile.CVS);
		}
	}
}
