package melmevan.communication.protocole;

import melmevan.communication.TrameReader;
import melmevan.communication.TrameWrite;
import melmevan.exception.ExceptionMelmevan;
import melmevan.exception.OperationNonPermise;
import melmevan.filemanager.log.IDump;
import melmevan.util.ByteArray;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Echange de messages sur une connexion. Avec le controle d'acquittement, le recepteur repond a
 * chaque message par un message "ACK", ou "NACK" s'il est vide ; l'emetteur renvoie son message
 * apres un NACK, au plus countNack fois.
 */
public class Protocole {

	public static final String ACK = "ACK";
	public static final String NACK = "NACK";

	private final TrameReader reader;
	private final TrameWrite writer;
	private String name = "";
	private IDump log;
	private boolean ackControl = false;
	private int countNack = 0;

	public Protocole(TrameReader reader, TrameWrite writer) {
		this.reader = reader;
		this.writer = writer;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setLog(IDump log) {
		this.log = log;
	}

	public void setAckControl(boolean ackControl) {
		this.ackControl = ackControl;
	}

	public void setCountNack(int countNack) {
		this.countNack = countNack;
	}

	/**
	 * Recoit un message.
	 * 
	 * @param fin dernier message de l'echange : la lecture est fermee ensuite
	 */
	public ArrayList<ByteArray> modeReceve(boolean fin) throws ExceptionMelmevan {
		try {
			for (int nack = 0;; nack++) {
				ArrayList<ByteArray> trames = reader.readMessage();
				if (!ackControl) {
					return trames;
				}
				if (!trames.isEmpty()) {
					acquitter(ACK);
					return trames;
				}
				if (nack >= countNack) {
					throw new OperationNonPermise(name + " : message vide apres " + nack + " NACK");
				}
				acquitter(NACK);
			}
		} finally {
			if (fin) {
				fermer(true);
			}
		}
	}

	/**
	 * Envoie un message.
	 * 
	 * @param fin dernier message de l'echange : l'ecriture est fermee ensuite
	 */
	public void modeSend(ArrayList<ByteArray> trames, boolean fin) throws ExceptionMelmevan {
		if (log instanceof DumpTrame) {
			((DumpTrame) log).write(">", trames);
		}
		try {
			for (int nack = 0;; nack++) {
				writer.writeMessage(trames);
				if (!ackControl) {
					break;
				}
				ArrayList<ByteArray> rep = reader.readMessage();
				if (!rep.isEmpty() && ACK.equals(rep.get(0).convertToString())) {
					break;
				}
				if (nack >= countNack) {
					throw new OperationNonPermise(name + " : message non acquitte apres " + nack + " NACK");
				}
			}
		} finally {
			if (fin) {
				fermer(false);
			}
		}
	}

	private void acquitter(String ack) throws ExceptionMelmevan {
		writer.writeMessage(Collections.singletonList(new ByteArray(ack)));
	}

	private void fermer(boolean lecture) {
		try {
			if (lecture)
				reader.close();
			else
				writer.close();
		} catch (IOException e) {
			ExceptionMelmevan.ignore(e, name);
		}
	}
}
