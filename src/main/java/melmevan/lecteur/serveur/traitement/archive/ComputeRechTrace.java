/*
 * Answers RECHTRACE by scanning the day folders in the parent of the assertion data folder,
 * reading each day's INS call index and sending every line that contains the criterion. Folders
 * are visited in name order and filtered by comparing their names as strings with the optional
 * start and end fields. Both bounds are therefore inclusive and must follow the folder naming. The
 * count frame closes the answer, even when nothing matched.
 */
package melmevan.lecteur.serveur.traitement.archive;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import melmevan.communication.protocole.FieldSegment;
import melmevan.exception.ExceptionMelmevan;
import melmevan.exception.FileException;
import melmevan.filemanager.TypeFile;
import melmevan.ins.core.ws.client.RegisterAppelINS;
import melmevan.lecteur.serveur.traitement.Compute;
import melmevan.lecteur.serveur.traitement.assertion.ModSSVAssertionProvider;
import melmevan.util.ByteArray;

/**
 * RECHTRACE|critere|du|au : les appels INS enregistres (index des dossiers trace/aaaammjj entre
 * les deux dates) dont une colonne contient le critere. Rend une trame "TRACE|colonnes de l'index"
 * par appel puis "NBTRACE|n".
 */
public class ComputeRechTrace extends Compute {
	static final FieldSegment CRITERE = new FieldSegment("Critere", false);
	static final FieldSegment DEBUT = new FieldSegment("DateDebut", false);
	static final FieldSegment FIN = new FieldSegment("DateFin", false);

	@Override
	public FieldSegment[] getFieldSegments() {
		return new FieldSegment[] { FieldSegment.COMMAND, CRITERE, DEBUT, FIN };
	}

	@Override
	protected int internalTraitement(ArrayList<ByteArray> lstSend) throws ExceptionMelmevan {
		// Both the criterion and each line are upper-cased, so matching ignores case. An empty
		// criterion matches every non-empty line.
		String critere = getArgument(1).toUpperCase();
		String debut = getArgument(2);
		String fin = getArgument(3);
		File racine = new File(new ModSSVAssertionProvider(0).getFolderData()).getParentFile();
		String[] jours = racine.list();
		int n = 0;
		if (jours != null) {
			Arrays.sort(jours);
			for (String jour : jours) {
				File index = new File(new File(new File(racine, jour), "index"), RegisterAppelINS.INDEX);
				// Entries without an index file are skipped, which also drops anything in the root
				// that is not a day folder. A folder whose name sorts before debut, or after fin,
				// is left out.
				if (!index.isFile() || (!debut.isEmpty() && jour.compareTo(debut) < 0)
						|| (!fin.isEmpty() && jour.compareTo(fin) > 0)) {
					continue;
				}
				try {
					for (String ligne : Files.readAllLines(index.toPath(), StandardCharsets.UTF_8)) {
						if (!ligne.isEmpty() && ligne.toUpperCase().contains(critere)) {
							// Index columns are separated by ';' and become frame fields by
							// swapping in '|'.
							lstSend.add(new ByteArray("TRACE|" + ligne.replace(';', '|')));
							n++;
						}
					}
				} catch (IOException e) {
					// One unreadable index aborts the whole search with a FileException instead of
					// skipping that day.
					throw new FileException("Lecture " + index, e, TypeFile.AUTRE);
				}
			}
		}
		lstSend.add(new ByteArray("NBTRACE|" + n));
		return 0;
	}
}
