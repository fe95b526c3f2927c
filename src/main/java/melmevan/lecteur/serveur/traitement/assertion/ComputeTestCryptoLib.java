/*
 * Answers TESTCRYPTOLIB by asking the CPS cryptolib configured for assertions to list its tokens.
 * It sends one summary frame, then one frame per token. A failure to load or list is logged and
 * answered as an error frame, and no token frames follow it.
 */
package melmevan.lecteur.serveur.traitement.assertion;

import java.util.ArrayList;

import melmevan.communication.protocole.FieldSegment;
import melmevan.exception.ExceptionMelmevan;
import melmevan.lecteur.assertion.core.AssertionIniManager;
import melmevan.lecteur.serveur.traitement.Compute;
import melmevan.lecteur.serveur.traitement.ServerCore;
import melmevan.tlsi.pkcs11.Pkcs11Manager;
import melmevan.util.ByteArray;

/**
 * TESTCRYPTOLIB : charge la cryptolib CPS et rend "CRYPTOLIB|chemin|nombre de jetons" puis
 * "TOKEN|lecteur|numero de serie|CPS ou AUTRE" par jeton.
 */
public class ComputeTestCryptoLib extends Compute {

	@Override
	public FieldSegment[] getFieldSegments() {
		return new FieldSegment[] { FieldSegment.COMMAND };
	}

	@Override
	protected int internalTraitement(ArrayList<ByteArray> lstSend) throws ExceptionMelmevan {
		try {
			AssertionIniManager m = AssertionIniManager.getInstance();
			java.util.List<Pkcs11Manager.Token> tokens = m.getCryptolib().listeTokens();
			lstSend.add(new ByteArray("CRYPTOLIB|" + m.getCryptolibPath() + "|" + tokens.size()));
			for (Pkcs11Manager.Token t : tokens) {
				// A token counts as CPS only when a certificate was found on it; any other token
				// is reported as AUTRE.
				lstSend.add(new ByteArray("TOKEN|" + t.label + "|" + t.numeroSerie + "|" + (t.certificat != null ? "CPS" : "AUTRE")));
			}
		} catch (ExceptionMelmevan e) {
			ServerCore.logfile.add(e.createLogInfo());
			lstSend.add(e.createLogInfo().writeRemoteLog());
		}
		return 0;
	}
}
