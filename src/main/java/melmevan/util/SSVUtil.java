package melmevan.util;

import melmevan.SSVFunction.CSVDefinitionBloc;
import melmevan.exception.ExceptionMelmevan;
import melmevan.exception.IdentifiantInconnuException;
import melmevan.filemanager.log.info.LogInfo;
import melmevan.table.util.FormatLigne;

import java.util.List;

/**
 * Conversion des trames "TITRE-ou-NUMERO|champ|…" en groupes, selon les définitions CSV des groupes.
 */
public class SSVUtil {
	/** Identifiants des champs du groupe BENE utilisés hors de sa définition. */
	public static final String BENE_NOM = "NomUsuel";
	public static final String BENE_PRENOM = "Prenom";
	public static final String BENE_DATE = "DateNaissance";

	public static final FormatLigne FBENENOM = new FormatLigne("Nom", BENE_NOM);
	public static final FormatLigne FBENEPRENOM = new FormatLigne("Prénom", BENE_PRENOM);
	public static final FormatLigne FBENEDATE = new FormatLigne("Date de naissance", BENE_DATE);

	public SSVUtil() {
	}

	/**
	 * Un groupe par trame, dans l'ordre. Une trame d'erreur (log distant) n'est pas un groupe : la
	 * première devient le LogInfo de la liste. Un groupe inconnu ou sans définition lisible lève une
	 * exception.
	 */
	public ListGroupData conversion(List<ByteArray> frames) throws ExceptionMelmevan {
		return convertir(frames, false);
	}

	/** Comme conversion, mais une trame de groupe inconnu ou illisible est ignorée. */
	public ListGroupData conversionTrace(List<ByteArray> frames) throws ExceptionMelmevan {
		return convertir(frames, true);
	}

	private ListGroupData convertir(List<ByteArray> frames, boolean ignorerInconnus) throws ExceptionMelmevan {
		ListGroupData lst = new ListGroupData();
		CSVDefinitionBloc definitions = CSVDefinitionBloc.getInstance();
		for (ByteArray frame : frames) {
			if (LogInfo.isRemoteLog(frame)) {
				if (lst.getLogInfo() == null) {
					lst.setLogInfo(LogInfo.remoteLog(frame));
				}
				continue;
			}
			ByteArray[] fields = frame.split((byte) '|');
			String name = fields[0].convertToString();
			GroupData gd;
			try {
				int num = definitions.getBlock(name);
				if (num <= 0) {
					throw new IdentifiantInconnuException("Groupe inconnu : " + name, null, 0);
				}
				gd = definitions.createGroupData(num);
			} catch (ExceptionMelmevan e) {
				if (ignorerInconnus) {
					continue;
				}
				throw e;
			}
			for (int i = 1; i < fields.length; i++) {
				gd.setValue(i - 1, fields[i].convertToString());
			}
			lst.add(gd);
		}
		return lst;
	}
}
