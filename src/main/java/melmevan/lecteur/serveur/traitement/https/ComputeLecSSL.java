/*
 * Opens an HTTPS connection to the URL of field 1 through PkcsHttpsCustomClient. It reports the
 * HTTP status, cipher suite, server certificate subject and its end of validity in one segment,
 * then the body in base64 in a second segment.
 */
package melmevan.lecteur.serveur.traitement.https;

import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import melmevan.communication.protocole.FieldSegment;
import melmevan.exception.ExceptionMelmevan;
import melmevan.exception.FatalException;
import melmevan.lecteur.serveur.traitement.Compute;
import melmevan.time.TimeManager;
import melmevan.tlsi.security.pkcs.PkcsHttpsCustomClient;
import melmevan.util.ByteArray;

/**
 * LECSSL|url : lecture HTTPS d'une adresse (serveur verifie par le magasin de confiance INS). Rend
 * "SSL|code HTTP|suite de chiffrement|sujet du certificat serveur|fin de validite" puis
 * "CONTENU|corps en base64".
 */
public class ComputeLecSSL extends Compute {
	static final FieldSegment URL = new FieldSegment("Url", true);

	@Override
	public FieldSegment[] getFieldSegments() {
		return new FieldSegment[] { FieldSegment.COMMAND, URL };
	}

	@Override
	protected int internalTraitement(ArrayList<ByteArray> lstSend) throws ExceptionMelmevan {
		HttpsURLConnection c = new PkcsHttpsCustomClient(null, null).ouvrir(getArgument(1));
		try {
			int code = c.getResponseCode();
			// Only the first entry of the server chain, the server's own certificate, is reported.
			X509Certificate serveur = (X509Certificate) c.getServerCertificates()[0];
			lstSend.add(new ByteArray("SSL|" + code + "|" + c.getCipherSuite() + "|"
					+ serveur.getSubjectX500Principal().getName() + "|"
					+ TimeManager.FORMAT_DATE.format(serveur.getNotAfter())));
		} catch (Exception e) {
			// Any failure while reading the status or the certificate becomes a FatalException
			// naming the URL; the body is read outside this try, so its errors leave as lire
			// raises them.
			throw new FatalException("Lecture " + getArgument(1), e);
		}
		// The SSL segment is always added before CONTENU, so a client can read them in that order.
		lstSend.add(new ByteArray("CONTENU|").append(new ByteArray(PkcsHttpsCustomClient.lire(c)).encodeBase64().getBytes()));
		return 0;
	}
}
