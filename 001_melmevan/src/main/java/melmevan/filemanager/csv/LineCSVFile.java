package melmevan.filemanager.csv;

import melmevan.exception.ExceptionMelmevan;
import melmevan.exception.ReadException;
import melmevan.filemanager.Conversion;
import melmevan.filemanager.TypeFile;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Ligne d'un fichier CSV. Sa donnee T est construite par un constructeur T(String[]) s'il existe,
 * sinon en remplissant les champs non statiques de T dans l'ordre de declaration (super-classe
 * d'abord) avec les colonnes dans l'ordre.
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
		if (data == null) {
			data = creer();
		}
		return data;
	}

	private T creer() throws ExceptionMelmevan {
		try {
			try {
				Constructor<T> c = clazz.getDeclaredConstructor(String[].class);
				c.setAccessible(true);
				return c.newInstance((Object) ligne.clone());
			} catch (NoSuchMethodException e) {
				Constructor<T> c = clazz.getDeclaredConstructor();
				c.setAccessible(true);
				T obj = c.newInstance();
				List<Field> champs = champs(clazz);
				for (int i = 0; i < champs.size() && i < ligne.length; i++) {
					champs.get(i).set(obj, Conversion.convertir(ligne[i], champs.get(i).getType()));
				}
				return obj;
			}
		} catch (ReflectiveOperationException | IllegalArgumentException e) {
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			throw new ReadException("Ligne CSV illisible : " + String.join(CSVFile.SEPARATEUR, ligne), cause, TypeFile.CVS);
		}
	}

	private static List<Field> champs(Class<?> c) {
		List<Field> l = c.getSuperclass() == null || c.getSuperclass() == Object.class ? new ArrayList<Field>()
				: champs(c.getSuperclass());
		for (Field f : c.getDeclaredFields()) {
			if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic()) {
				f.setAccessible(true);
				l.add(f);
			}
		}
		return l;
	}
}
