/*
 * Static file helpers: resolving a path to an absolute file, copying with overwrite, and a
 * writeText/loadText pair that stores ByteArray frames one per line and reads them back. Each I/O
 * failure in the pair is rethrown as a FileException tagged TypeFile.AUTRE, carrying the path.
 * loadText accepts "\n", "\r" or "\r\n" as line ends, so files edited on another platform still
 * split into the same frames.
 */
package melmevan.util.file;

import melmevan.exception.ExceptionMelmevan;
import melmevan.exception.FileException;
import melmevan.filemanager.TypeFile;
import melmevan.util.ByteArray;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public class FileTool {

	private FileTool() {
	}

	/** Dossier configuré ; un chemin relatif part du dossier courant. */
	public static File resolve(String path) {
		return new File(path).getAbsoluteFile();
	}

	/** Copie src sur dst, en écrasant dst. */
	public static void copyFile(File src, File dst) throws IOException {
		Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Ecrit une trame par ligne. */
	public static void writeText(String path, List<ByteArray> lines) throws ExceptionMelmevan {
		// Try-with-resources closes the stream even when a write fails midway. FileOutputStream
		// creates the file or truncates an existing one.
		try (OutputStream out = new FileOutputStream(path)) {
			for (ByteArray l : lines) {
				out.write(l.getBytes());
				// Every frame, the last included, ends with '\n'. A frame that itself contains a
				// '\n' or '\r' byte comes back from loadText as two frames.
				out.write('\n');
			}
		} catch (IOException e) {
			throw new FileException(path, e, TypeFile.AUTRE);
		}
	}

	/** Relit le fichier de writeText : une trame par ligne. */
	public static ArrayList<ByteArray> loadText(String path) throws ExceptionMelmevan {
		ArrayList<ByteArray> lst = new ArrayList<ByteArray>();
		byte[] all;
		try {
			all = Files.readAllBytes(new File(path).toPath());
		} catch (IOException e) {
			throw new FileException(path, e, TypeFile.AUTRE);
		}
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int i = 0; i < all.length; i++) {
			byte b = all[i];
			// Example: the bytes "A\r\nB\rC\n\nD" give "A", "B", "C", "" and "D". The "\r\n" is
			// consumed as one end, and the blank line is kept as an empty frame.
			if (b == '\n' || b == '\r') {
				if (b == '\r' && i + 1 < all.length && all[i + 1] == '\n') {
					i++;
				}
				lst.add(new ByteArray(line.toByteArray()));
				line.reset();
			} else {
				line.write(b);
			}
		}
		// This catches an unterminated last line. An empty file yields an empty list.
		if (line.size() > 0) {
			lst.add(new ByteArray(line.toByteArray()));
		}
		return lst;
	}
}
