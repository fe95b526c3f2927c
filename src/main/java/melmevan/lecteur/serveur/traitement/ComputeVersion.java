/*
 * Answers VERSION with two frames built by the static versions method. Because that method is
 * public and static, other code can append the same pair.
 */
package melmevan.lecteur.serveur.traitement;

import melmevan.communication.LogString;
import melmevan.communication.protocole.FieldSegment;
import melmevan.exception.ExceptionMelmevan;
import melmevan.lecteur.config.GalssManager;
import melmevan.lecteur.serveur.option.OptionModSSV;
import melmevan.util.ByteArray;
import melmevan.util.StringUtils;

import java.util.ArrayList;

/**
 * VERSION : "VERSION|&lt;version du module&gt;" et "SSVVER|&lt;paquet FSV&gt;|&lt;version SSV&gt;", lus
 * dans l'INI ModSSV.
 */
public class ComputeVersion extends Compute {

	@Override
	public FieldSegment[] getFieldSegments() {
		return new FieldSegment[] { FieldSegment.COMMAND };
	}

	@Override
	protected int internalTraitement(ArrayList<ByteArray> lstSend) throws ExceptionMelmevan {
		versions(lstSend);
		return 0;
	}

	public static void versions(ArrayList<ByteArray> lstSend) throws ExceptionMelmevan {
		LogString module = new LogString("VERSION");
		// notNull guards against a missing moduleVersion value, keeping the VERSION frame's field
		// present.
		module.append(StringUtils.notNull(OptionModSSV.getInstance().getValue("moduleVersion")));
		lstSend.add(module.getLogginByteArray());
		LogString ssv = new LogString("SSVVER");
		// buildVersionSSV fills the SSVVER frame's fields in place from the ModSSV ini.
		GalssManager.getInstance().getModSSVIni().buildVersionSSV(ssv);
		lstSend.add(ssv.getLogginByteArray());
	}
}
