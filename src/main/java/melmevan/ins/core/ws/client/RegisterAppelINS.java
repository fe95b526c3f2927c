/*
 * Stores one INS call. convertToReponseINS merges the trace id, the usage, a few request fields,
 * every reply field and the path of the output file into a table. saveReponse writes that table as
 * key=value lines and adds a TRACE frame. saveIndex appends one ';'-separated line to index.csv.
 * Both save methods read "Fichier" and "Trace", so they expect the table built by
 * convertToReponseINS.
 */
package melmevan.ins.core.ws.client;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Map;

import melmevan.exception.ExceptionMelmevan;
import melmevan.exception.FileException;
import melmevan.filemanager.TypeFile;
import melmevan.table.Table;
import melmevan.util.ByteArray;

/**
 * Enregistrement d'un appel INS : la reponse dans un fichier "horodatage_n.txt" et une ligne
 * d'index (index.csv) par appel, que RECHTRACE parcourt.
 */
public class RegisterAppelINS {
	public static final String INDEX = "index.csv";
	/** Colonnes de l'index, separees par ';'. */
	public static final String[] COLONNES = { "Trace", "Usage", "Service", "CodeResultat", "MatriculeINS",
			"NomNaissance", "Prenoms", "DateNaissance", "Dossier", "PSResponsable" };

	private final Map<String, String> reponse;
	private final Map<String, String> requete;

	/**
	 * Keeps the caller's maps themselves, so their current contents are read when each method
	 * runs.
	 */
	RegisterAppelINS(Map<String, String> requete, Map<String, String> reponse) {
		this.requete = requete;
		this.reponse = reponse;
	}

	public Table<String> convertToReponseINS(String folderReponse, String timeStamp, int count, String usage) {
		Table<String> tb = new Table<String>();
		tb.put("Trace", timeStamp + "_" + count);
		tb.put("Usage", usage);
		tb.put("Service", requete.getOrDefault("Service", ""));
		tb.put("Dossier", requete.getOrDefault("Dossier", ""));
		tb.put("PSResponsable", requete.getOrDefault("PS.Responsable", ""));
		// Reply fields are added after the request fields, so a reply key with the same name
		// replaces the request value.
		tb.putAll(reponse);
		tb.put("Fichier", new File(folderReponse, timeStamp + "_" + count + ".txt").getPath());
		return tb;
	}

	public void saveReponse(String usage, String folderReponse, Table<?> tb, ArrayList<ByteArray> lstSend)
			throws ExceptionMelmevan {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<?, String> e : tb.entrySet()) {
			sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
		}
		// TRUNCATE_EXISTING replaces an earlier file with the same trace name. The index, by
		// contrast, is appended to.
		ecrire(new File(String.valueOf(tb.get("Fichier"))), sb.toString(), false);
		lstSend.add(new ByteArray("TRACE|" + tb.get("Trace") + "|" + usage));
	}

	public void saveIndex(String usage, String folderIndex, Table<?> tb, ArrayList<ByteArray> lstSend)
			throws ExceptionMelmevan {
		StringBuilder sb = new StringBuilder();
		for (String c : COLONNES) {
			Object v = tb.get(c);
			// A missing column gives an empty cell. Semicolons inside values become commas so they
			// cannot shift columns. The first cell gets no leading separator.
			sb.append(sb.length() == 0 ? "" : ";").append(v == null ? "" : v.toString().replace(';', ','));
		}
		ecrire(new File(folderIndex, INDEX), sb.append('\n').toString(), true);
	}

	private static void ecrire(File f, String texte, boolean ajout) throws ExceptionMelmevan {
		try {
			// Resolving to an absolute path gives a parent folder for relative paths too.
			f.getAbsoluteFile().getParentFile().mkdirs();
			Files.write(f.toPath(), texte.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
					ajout ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING);
		} catch (IOException e) {
			throw new FileException("Ecriture " + f, e, TypeFile.AUTRE);
		}
	}
}
