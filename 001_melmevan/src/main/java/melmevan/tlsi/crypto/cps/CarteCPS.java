package melmevan.tlsi.crypto.cps;

import melmevan.exception.ExceptionMelmevan;
import melmevan.exception.ParameterException;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

/**
 * Carte CPS vue par PKCS#11 : le sujet du certificat porte le nom du PS (CN), son identifiant
 * national (SERIALNUMBER) et le numero de serie de la carte (UID).
 */
public class CarteCPS {
	/**
	 * Informations de la carte.
	 */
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
			String sujet = cert.getSubjectX500Principal().getName(X500Principal.RFC2253,
					Collections.singletonMap("2.5.4.5", "SERIALNUMBER"));
			String cn = "", id = "", uid = "";
			for (Rdn rdn : new LdapName(sujet).getRdns()) {
				String valeur = rdn.getValue().toString();
				switch (rdn.getType().toUpperCase()) {
				case "CN":
					cn = valeur;
					break;
				case "SERIALNUMBER":
					id = valeur;
					break;
				case "UID":
					uid = valeur;
					break;
				default:
					break;
				}
			}
			infoCarte = new InfoCarte(uid);
			infoPS = new InfoPS(id, cn);
		} catch (CertificateException | InvalidNameException e) {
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
