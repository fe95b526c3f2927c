/*
 * Records one command exchange for a log. The constructor copies the request frames and notes the
 * start time; writeDump then writes the request lines with "> ", the response lines with "< " and
 * the elapsed time. If LogFile.getDumpFolder gives a folder, the text goes to its own file there
 * and the log only gets a pointer entry. Otherwise, or when the write fails, the whole text
 * becomes one log entry.
 */
package melmevan.filemanager.log.cmd;

import melmevan.filemanager.log.LogFile;
import melmevan.filemanager.log.info.LogInfo;
import melmevan.util.ByteArray;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Trace d'une commande : la requete donnee a la creation et la reponse, ecrites ensemble dans un
 * fichier du dossier de traces du log, ou dans le log s'il n'en a pas.
 */
public class DumpCmd {
	private final LogFile lf;
	private final List<ByteArray> requete;
	private final Date debut = new Date();

	public DumpCmd(LogFile lf, List<ByteArray> requete) {
		this.lf = lf;
		// The copy keeps the traced request unchanged if the caller later modifies its own list.
		this.requete = new ArrayList<ByteArray>(requete);
	}

	public void writeDump(List<ByteArray> reponse) {
		StringBuilder sb = new StringBuilder();
		for (ByteArray t : requete) {
			sb.append("> ").append(t.convertToString()).append('\n');
		}
		for (ByteArray t : reponse) {
			sb.append("< ").append(t.convertToString()).append('\n');
		}
		// The time is measured from construction, so it covers everything the caller did between
		// creating the trace and calling writeDump.
		sb.append("duree ").append(System.currentTimeMillis() - debut.getTime()).append(" ms");
		// The command name is the first '|' field of the first request frame, so "LECINS|..."
		// gives "LECINS". An empty request gives an empty name and a file name ending in "_.txt".
		String cmd = requete.isEmpty() ? "" : requete.get(0).split((byte) '|')[0].convertToString();
		File dossier = lf.getDumpFolder();
		if (dossier != null) {
			File f = new File(dossier, new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(debut) + "_" + cmd + ".txt");
			try {
				dossier.mkdirs();
				Files.write(f.toPath(), sb.toString().getBytes(StandardCharsets.ISO_8859_1));
				lf.add(new LogInfo(0, "Trace " + cmd + " : " + f.getPath(), LogInfo.Nature.INFO));
				// Returning here keeps the full text out of the log once the file holds it.
				return;
			} catch (IOException e) {
				// On a write failure the exception text is appended, and the line below then logs
				// the whole trace instead.
				sb.append('\n').append(e);
			}
		}
		lf.add(new LogInfo(0, "Trace " + cmd + "\n" + sb, LogInfo.Nature.INFO));
	}
}
