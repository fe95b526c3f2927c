package melmevan.lecteur.serveur.traitement.selamc;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import melmevan.communication.protocole.FieldSegment;
import melmevan.exception.ExceptionMelmevan;
import melmevan.ins.ini.INSIniManager;
import melmevan.lecteur.serveur.traitement.Compute;
import melmevan.tlsi.security.pkcs.PkcsHttpsCustomClient;
import melmevan.util.ByteArray;

/**
 * RECHAMC|critere : recherche des AMC (organismes complementaires) par numero ou nom aupres du
 * service UrlAMC de ins.ini, qui rend une ligne "numero;nom;type" par AMC. Rend "AMC|numero|nom|type"
 * par AMC puis "NBAMC|n".
 */
public class ComputeRechercheSelAMC extends Compute {
	static final FieldSegment CRITERE = new FieldSegment("Critere", true);

	@Override
	public FieldSegment[] getFieldSegments() {
		return new FieldSegment[] { FieldSegment.COMMAND, CRITERE };
	}

	@Override
	protected int internalTraitement(ArrayList<ByteArray> lstSend) throws ExceptionMelmevan {
		String url = INSIniManager.getInstance().getINSIni().getSectionINS().getUrlAMC() + "?q="
				+ URLEncoder.encode(getArgument(1), StandardCharsets.UTF_8);
		byte[] rep = PkcsHttpsCustomClient.reponse(new PkcsHttpsCustomClient(null, null).ouvrir(url));
		int n = 0;
		for (String ligne : new String(rep, StandardCharsets.UTF_8).split("\r?\n")) {
			if (!ligne.trim().isEmpty()) {
				lstSend.add(new ByteArray("AMC|" + ligne.trim().replace(';', '|')));
				n++;
			}
		}
		lstSend.add(new ByteArray("NBAMC|" + n));
		return 0;
	}
}
