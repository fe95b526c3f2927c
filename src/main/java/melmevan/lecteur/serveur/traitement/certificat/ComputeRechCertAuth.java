/*
 * Lists the certificates of the shared INS store, reloaded first, filtered by structure identifier
 * and CN. Each match is sent as its own segment, and a final NBCERT segment gives how many were
 * sent.
 */
package melmevan.lecteur.serveur.traitement.certificat;

import java.util.ArrayList;

import melmevan.communication.protocole.FieldSegment;
import melmevan.exception.ExceptionMelmevan;
import melmevan.lecteur.serveur.traitement.Compute;
import melmevan.tlsi.security.pkcs.PKCS12KeyStoreClient;
import melmevan.util.ByteArray;

/**
 * RECHCERT|structure|mode : les certificats du magasin INS de cette structure et de ce CN
 * (tous si vides), une trame "CERT|..." chacun, puis "NBCERT|n".
 */
public class ComputeRechCertAuth extends Compute {
	static final FieldSegment STRUCTURE = new FieldSegment("IdStructure", false);
	static final FieldSegment MODE = new FieldSegment("ModeAuth", false);

	@Override
	public FieldSegment[] getFieldSegments() {
		return new FieldSegment[] { FieldSegment.COMMAND, STRUCTURE, MODE };
	}

	@Override
	protected int internalTraitement(ArrayList<ByteArray> lstSend) throws ExceptionMelmevan {
		String structure = getArgument(1);
		String mode = getArgument(2);
		PKCS12KeyStoreClient client = PKCS12KeyStoreClient.getInstance();
		client.reload();
		int n = 0;
		for (PKCS12KeyStoreClient.PKCS12ClientCert c : client.getCertificats()) {
			// An empty field turns its filter off; the structure must match exactly while the mode
			// is compared to the CN ignoring case, so "" and "" list every certificate and a store
			// with no match still answers "NBCERT|0".
			if ((structure.isEmpty() || structure.equals(c.getIDStructure()))
					&& (mode.isEmpty() || mode.equalsIgnoreCase(c.getCN()))) {
				lstSend.add(c.toSegment());
				n++;
			}
		}
		lstSend.add(new ByteArray("NBCERT|" + n));
		return 0;
	}
}
