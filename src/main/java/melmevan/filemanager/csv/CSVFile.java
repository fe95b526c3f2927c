/*
 * Reads a CSV file into LineCSVFile rows and marks whether the first row is a header. readFile
 * decodes the bytes as ISO-8859-1, splits them into lines and then fields, and reapplies the
 * header mode chosen through setEntete, so setEntete may be called before or after reading.
 * getDataLignesCSV and getData skip the header row.
 */
package melmevan.filemanager.csv;

import melmevan.exception.ExceptionMelmevan;
import melmevan.exception.ReadException;
import melmevan.filemanager.TypeFile;
import melmevan.filemanager.adapter.Accesseur;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Fichier CSV (ISO-8859-1, separateur ';', lignes vides ignorees) dont chaque ligne de donnees se lit
 * comme un T (voir LineCSVFile).
 */
public class CSVFile<T> implements ICSVFile {
	public static final String SEPARATEUR = ";";

	private final Accesseur accesseur;
	private final Class<T> clazz;
	private final List<LineCSVFile<T>> lignes = new ArrayList<LineCSVFile<T>>();
	private Entete entete = null;

	public CSVFile(Accesseur accesseur, Class<T> clazz) {
		this.accesseur = accesseur;
		this.clazz = clazz;
	}

	public void readFile() throws ExceptionMelmevan {
		String texte;
		try {
			texte = new String(accesseur.lire(), StandardCharsets.ISO_8859_1);
		} catch (IOException e) {
			throw new ReadException("Lecture " + accesseur.getName(), e, TypeFile.CVS);
		}
		lignes.clear();
		// Blank or whitespace-only lines are dropped, so the header is the first non-blank line.
		for (String l : texte.split("\r?\n")) {
			if (!l.trim().isEmpty()) {
				// Limit -1 keeps trailing empty fields, so "a;b;" gives three fields.
				lignes.add(new LineCSVFile<T>(l.split(SEPARATEUR, -1), clazz));
			}
		}
		setEntete(entete);
	}

	/**
	 * Avec un en-tete, la premiere ligne est une ligne d'en-tete.
	 */
	@Override
	public void setEntete(Entete entete) {
		this.entete = entete;
		for (int i = 0; i < lignes.size(); i++) {
			lignes.get(i).setEntete(i == 0 && entete != null);
		}
	}

	@Override
	public String[] entete() {
		return entete == null || lignes.isEmpty() ? new String[0] : lignes.get(0).getLigne();
	}

	@Override
	public String getTitre() {
		// With TITRE_DOC the title is the trimmed first field of the first row; otherwise it is
		// null.
		return entete == Entete.TITRE_DOC && !lignes.isEmpty() ? lignes.get(0).getLigne()[0].trim() : null;
	}

	public List<LineCSVFile<T>> getLignesCSV() {
		return lignes;
	}

	public List<LineCSVFile<T>> getDataLignesCSV() {
		List<LineCSVFile<T>> l = new ArrayList<LineCSVFile<T>>();
		for (LineCSVFile<T> ligne : lignes) {
			if (!ligne.entete()) {
				l.add(ligne);
			}
		}
		return l;
	}

	/**
	 * Each row's object is built lazily and cached by its row; a row that cannot be built aborts
	 * with a ReadException.
	 */
	public List<T> getData() throws ExceptionMelmevan {
		List<T> l = new ArrayList<T>();
		for (LineCSVFile<T> ligne : getDataLignesCSV()) {
			l.add(ligne.getData());
		}
		return l;
	}
}
