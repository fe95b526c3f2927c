/*
 * Writes each message as its frames followed by an empty end frame, in the line or length-prefixed
 * form that TrameReader reads in the same mode.
 */
package melmevan.communication;

import melmevan.exception.ExceptionMelmevan;
import melmevan.exception.OperationNonPermise;
import melmevan.util.ByteArray;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Ecrit les messages sous la forme que TrameReader lit avec le meme mode.
 */
public class TrameWrite {

	private final OutputStream out;
	private final TrameReader.MODE mode;

	public TrameWrite(OutputStream out, TrameReader.MODE mode) {
		// Buffered: bytes reach the stream only at the flush in writeMessage or on close.
		this.out = new BufferedOutputStream(out);
		this.mode = mode;
	}

	public void writeMessage(List<ByteArray> trames) throws ExceptionMelmevan {
		try {
			for (ByteArray t : trames) {
				writeTrame(t.getBytes());
			}
			// The empty frame ends the message: length 0 in BLOC mode, an empty line in LIGNE
			// mode.
			writeTrame(new byte[0]);
			out.flush();
		} catch (IOException e) {
			throw new OperationNonPermise(e);
		}
	}

	private void writeTrame(byte[] data) throws IOException {
		if (mode == TrameReader.MODE.BLOC) {
			int lg = data.length;
			// Big-endian 4-byte length, for example 300 is written 00 00 01 2C.
			out.write(new byte[] { (byte) (lg >>> 24), (byte) (lg >>> 16), (byte) (lg >>> 8), (byte) lg });
			out.write(data);
		} else {
			out.write(data);
			out.write('\n');
		}
	}

	public void close() throws IOException {
		out.close();
	}
}
