package melmevan.tlsi.crypto.cps;

import melmevan.exception.ExceptionMelmevan;
import melmevan.exception.ParameterException;
import melmevan.tlsi.assertion.SignatureCPS;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Carte CPS vue par PKCS#11 : le sujet du certificat porte le nom du PS (CN), son identifiant
 * national (SERIALNUMBER) et le numero de serie de la carte (UID).
 */
public class CarteCPS {
	/** Informations de la carte. */
	public static class InfoCarte {
		private final String numeroSerieCarte;

		InfoCarte(String numeroSerieCarte) {
			this.numeroSerieCarte = numeroSerieCarte;
		}

		public String getNumeroSerieCarte() {
			return numeroSerieCarte;
		}
	}

	private final InfoCarte infoCarte;
	private final InfoPS infoPS;

	public CarteCPS(byte[] certificatDER) throws ExceptionMelmevan {
		try {
			X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(certificatDER));
			infoCarte = new InfoCarte(SignatureCPS.champSujet(cert, "UID"));
			infoPS = new InfoPS(SignatureCPS.champSujet(cert, "SERIALNUMBER"), SignatureCPS.champSujet(cert, "CN"));
		} catch (CertificateException e) {
			throw new ParameterException("Certificat CPS illisible : " + e.getMessage(), 1);
		}
	}

	public InfoCarte getInfoCarte() {
		return infoCarte;
	}

	public InfoPS getInfoPS() {
		return infoPS;
	}
}
