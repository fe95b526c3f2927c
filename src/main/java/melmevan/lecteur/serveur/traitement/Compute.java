package melmevan.lecteur.serveur.traitement;

import melmevan.SSVFunction.SSVDataBlockSeq;
import melmevan.SSVFunction.SSVDataGroupReader;
import melmevan.communication.protocole.FieldSegment;
import melmevan.core.Console;
import melmevan.exception.ExceptionMelmevan;
import melmevan.exception.ParameterException;
import melmevan.filemanager.log.LogFile;
import melmevan.filemanager.log.cmd.DumpCmd;
import melmevan.filemanager.log.info.LogInfo;
import melmevan.lecteur.config.ParamLecteur;
import melmevan.lecteur.config.RessourceManager;
import melmevan.lecteur.serveur.Core;
import melmevan.service.IRessourceLecteur;
import melmevan.time.TimeManager;
import melmevan.util.ByteArray;
import melmevan.util.GroupData;
import melmevan.util.ListGroupData;

import java.util.ArrayList;
import java.util.List;

/**
 * Une commande du serveur : une instance par requete. barray porte les champs de la trame de
 * commande (indice 0 : le nom), lstReceve toutes les trames recues.
 */
public abstract class Compute {

	/**
	 * Les appels SSV de la lecture Vitale sont traces comme ceux des autres commandes.
	 */
	static boolean bCompDumpSSV = true;

	protected List<ByteArray> lstReceve = new ArrayList<ByteArray>();
	protected ByteArray[] barray = new ByteArray[0];
	/** Les trames construites par buildLst sont aussi ecrites dans le log des operations. */
	protected boolean blog = false;

	/**
	 * Champs de la trame de commande par position, ou null si aucun n'est declare.
	 */
	public abstract FieldSegment[] getFieldSegments();

	protected abstract int internalTraitement(ArrayList<ByteArray> lstSend) throws ExceptionMelmevan;

	public void setReceveList(ArrayList<ByteArray> l) {
		lstReceve = l;
	}

	/**
	 * Verifie que chaque champ obligatoire est present et non vide, puis execute la commande.
	 */
	public int traitement(ByteArray[] bin, ArrayList<ByteArray> lstSend) throws ExceptionMelmevan {
		barray = bin;
		FieldSegment[] fields = getFieldSegments();
		if (fields != null) {
			for (int i = 0; i < fields.length; i++) {
				if (fields[i].isObligatoire() && (i >= bin.length || bin[i].length() == 0)) {
					throw new ParameterException("Champ obligatoire absent : " + fields[i].getName() + " (" + i + ")", 1);
				}
			}
		}
		return internalTraitement(lstSend);
	}

	/**
	 * Appele apres l'envoi de la reponse, meme en echec de l'envoi.
	 */
	public void postSend(boolean sentOk) {
	}

	/**
	 * Texte du champ idx, "" s'il est absent.
	 */
	protected String getArgument(int idx) {
		return idx < barray.length ? barray[idx].convertToString() : "";
	}

	/**
	 * Numero de lecteur du champ idx ; 0 s'il est absent.
	 */
	protected int getLecteur(int idx) throws ParameterException {
		String s = getArgument(idx).trim();
		if (s.isEmpty()) {
			return 0;
		}
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			throw new ParameterException("Numero de lecteur invalide : \"" + s + "\"", 1);
		}
	}

	protected String getCodePS(int idx) {
		return getArgument(idx);
	}

	/**
	 * Date du champ idx, ou la date du jour dans le format fmt si le champ est vide.
	 */
	protected String getDate(int idx, TimeManager.Format fmt) {
		String s = getArgument(idx);
		return s.isEmpty() ? fmt.currentTimeStamp() : s;
	}

	/**
	 * Demande le lecteur (et le code porteur si askCode) a l'affichage du module.
	 */
	protected ParamLecteur lecteurUI(ParamLecteur p, String title, boolean askCode) {
		return Core.iMessage.getLecteur(p, title, askCode);
	}

	protected void buildLst(ArrayList<ByteArray> lstSend, byte[] raw) throws ExceptionMelmevan {
		buildLst(lstSend, raw, false);
	}

	/**
	 * Une trame "TITRE|champ|..." par groupe SSV de la zone raw, dans l'ordre ; les champs
	 * binaires en base64 si convertBin.
	 */
	protected void buildLst(ArrayList<ByteArray> lstSend, byte[] raw, boolean convertBin) throws ExceptionMelmevan {
		if (raw == null) {
			return;
		}
		SSVDataBlockSeq seq = new SSVDataBlockSeq();
		seq.attach(raw);
		for (SSVDataGroupReader g : SSVDataGroupReader.readGroupSeq(seq, raw.length)) {
			g.setConvertBinary(convertBin);
			ByteArray trame = new ByteArray();
			g.writeDataSegment(trame);
			lstSend.add(trame);
			if (blog) {
				ServerCore.logOperation.add(new LogInfo(0, trame.convertToString(), LogInfo.Nature.INFO));
			}
		}
	}

	protected void printGroupDataIn(ListGroupData in) {
		if (Console.DEBUG) {
			for (GroupData g : in) {
				Console.printCommunication(g.toDataString(0, false));
			}
		}
	}

	/**
	 * Trace de la commande dans lf : la requete maintenant, la reponse par writeDump.
	 */
	protected DumpCmd createLogDumpCmd(LogFile lf, List<ByteArray> in) {
		return new DumpCmd(lf, in);
	}

	protected IRessourceLecteur getRessourceManager() {
		return RessourceManager.getInstance();
	}
}
