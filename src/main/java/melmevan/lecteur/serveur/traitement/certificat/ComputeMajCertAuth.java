/*
 * Handles a certificate update command by finding the certificate segment among the received
 * segments and opening it as a PKCS#12 store, unlocked with the PIN from field 1. It checks the
 * client certificate for CPS authentication mode, then adds it to the shared INS store. The answer
 * is the segment of the added certificate. The temporary store is logged into before its client
 * certificate is read.
 */
package melmevan.lecteur.serveur.traitement.certificat;

import java.util.ArrayList;

import melmevan.communication.protocole.FieldSegment;
import melmevan.constant.IINS;
import melmevan.exception.ExceptionMelmevan;
import melmevan.exception.ParameterException;
import melmevan.ins.core.ws.client.MajCertificatINS;
import melmevan.ins.core.ws.client.ValidationCmdINS;
import melmevan.lecteur.serveur.traitement.Compute;
import melmevan.tlsi.security.pkcs.PKCS12KeyStoreClient;
import melmevan.util.ByteArray;

/**
 * MAJCERT|code du PKCS#12, suivi du segment "CERT|pkcs12 en base64" : ajoute le certificat
 * d'authentification INS au magasin INS et rend sa trame "CERT|...".
 */
public class ComputeMajCertAuth extends Compute {

	@Override
	public FieldSegment[] getFieldSegments() {
		// Field 1 is the PIN of the PKCS#12 file; internalTraitement reads it through
		// getCodePS(1).
		return new FieldSegment[] { FieldSegment.COMMAND, FieldSegment.CODEPIN };
	}

	@Override
	protected int internalTraitement(ArrayList<ByteArray> lstSend) throws ExceptionMelmevan {
		ByteArray segment = null;
		// Every segment after the command is tested, so if several are certificate segments the
		// last one is used; none at all raises ParameterException with the INS validation code.
		for (ByteArray ba : lstReceve.subList(1, lstReceve.size())) {
			if (MajCertificatINS.isCertSegment(ba)) {
				segment = ba;
			}
		}
		if (segment == null) {
			throw new ParameterException("Segment certificat absent", ValidationCmdINS.CODE);
		}
		MajCertificatINS maj = new MajCertificatINS("maj", "");
		PKCS12KeyStoreClient.PKCS12CertFileStore store = new PKCS12KeyStoreClient.PKCS12CertFileStore(
				maj.getCertFile(), maj.extractPin(getCodePS(1)), maj.extractCertificat(segment));
		store.login();
		PKCS12KeyStoreClient.PKCS12ClientCert cert = store.getClientCertificate();
		ValidationCmdINS.checkCertificatStructure(cert, IINS.INS_MODE_AUTH.CARTE_CPS, "");
		// The shared client is reloaded just before the addition, and the sent segment is built
		// from what ajouter returns, not from the temporary store.
		PKCS12KeyStoreClient client = PKCS12KeyStoreClient.getInstance();
		client.reload();
		lstSend.add(client.ajouter(cert).toSegment());
		return 0;
	}
}
