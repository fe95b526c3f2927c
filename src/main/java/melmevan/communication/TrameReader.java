package melmevan.communication;

import melmevan.exception.ExceptionMelmevan;
import melmevan.exception.OperationNonPermise;
import melmevan.util.ByteArray;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

/**
 * Lit les messages d'un flux. Un message est une suite de trames :
 * <UL>
 * <LI>LIGNE : une trame par ligne (LF, un CR final est ignore), une ligne vide ou la fin du flux
 * termine le message ;
 * <LI>BLOC : chaque trame precedee de sa longueur sur 4 octets (poids fort d'abord), une longueur
 * 0 ou la fin du flux termine le message.
 * </UL>
 */
public class TrameReader {

	public enum MODE {
		LIGNE, BLOC
	}

	private final InputStream in;
	private final MODE mode;
	private int timeOut;
	private long limite;

	public TrameReader(InputStream in, MODE mode) {
		this.in = new BufferedInputStream(in);
		this.mode = mode;
	}

	/**
	 * Duree maximale de reception d'un message, en millisecondes (0 : sans limite).
	 */
	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}

	public ArrayList<ByteArray> readMessage() throws ExceptionMelmevan {
		limite = timeOut > 0 ? System.currentTimeMillis() + timeOut : Long.MAX_VALUE;
		ArrayList<ByteArray> trames = new ArrayList<ByteArray>();
		try {
			for (ByteArray t = readTrame(); t != null; t = readTrame()) {
				trames.add(t);
			}
		} catch (SocketTimeoutException e) {
			throw new OperationNonPermise("Delai de reception depasse (" + timeOut + " ms)");
		} catch (IOException e) {
			throw new OperationNonPermise(e);
		}
		return trames;
	}

	private ByteArray readTrame() throws IOException {
		if (mode == MODE.BLOC) {
			int lg = 0;
			for (int i = 0; i < 4; i++) {
				int b = lire();
				if (b < 0) {
					if (i == 0)
						return null;
					throw new EOFException("trame tronquee");
				}
				lg = (lg << 8) | b;
			}
			if (lg == 0)
				return null;
			byte[] data = in.readNBytes(lg);
			if (data.length < lg)
				throw new EOFException("trame tronquee");
			return new ByteArray(data);
		}
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int b;
		while ((b = lire()) >= 0 && b != '\n') {
			buf.write(b);
		}
		byte[] ligne = buf.toByteArray();
		int lg = ligne.length > 0 && ligne[ligne.length - 1] == '\r' ? ligne.length - 1 : ligne.length;
		if (lg == 0)
			return null;
		return new ByteArray(java.util.Arrays.copyOf(ligne, lg));
	}

	private int lire() throws IOException {
		if (System.currentTimeMillis() > limite)
			throw new SocketTimeoutException();
		return in.read();
	}

	public void close() throws IOException {
		in.close();
	}
}
