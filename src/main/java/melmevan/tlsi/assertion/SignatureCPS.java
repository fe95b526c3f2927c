package melmevan.tlsi.assertion;

import java.io.ByteArrayInputStream;
import java.security.AuthProvider;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

import melmevan.exception.ExceptionMelmevan;
import melmevan.exception.FatalException;
import melmevan.exception.OperationNonPermise;
import melmevan.exception.ParameterException;
import melmevan.lecteur.assertion.core.AssertionIniManager;
import melmevan.tlsi.pkcs11.Pkcs11Manager;

/**
 * Signature d'une assertion avec la cle de la CPS, par la cryptolib PKCS#11 (fournisseur SunPKCS11
 * du JDK). La session reste ouverte apres un code porteur juste : une signature sans code la reprend.
 */
public class SignatureCPS {
	public static final int CODE_PIN = 16010;
	private static final Map<Long, AuthProvider> providers = new HashMap<Long, AuthProvider>();

	private SignatureCPS() {
	}

	/** Champ type (CN, O, OU, SERIALNUMBER...) du sujet du certificat, "" s'il est absent. */
	public static String champSujet(X509Certificate c, String type) {
		try {
			String dn = c.getSubjectX500Principal().getName(X500Principal.RFC2253,
					Collections.singletonMap("2.5.4.5", "SERIALNUMBER"));
			for (Rdn rdn : new LdapName(dn).getRdns()) {
				if (rdn.getType().equalsIgnoreCase(type)) {
					return rdn.getValue().toString();
				}
			}
		} catch (Exception e) {
			ExceptionMelmevan.ignore(e, "sujet " + type);
		}
		return "";
	}

	/** Jeton de la CPS : celui du lecteur nomLecteur, sinon celui dont le certificat porte idNat. */
	private static Pkcs11Manager.Token token(String nomLecteur, String idNat) throws ExceptionMelmevan {
		Pkcs11Manager.Token trouve = null;
		for (Pkcs11Manager.Token t : AssertionIniManager.getInstance().getCryptolib().listeTokens()) {
			if (t.certificat == null) {
				continue;
			}
			if (t.label.equals(nomLecteur)) {
				return t;
			}
			try {
				X509Certificate c = (X509Certificate) CertificateFactory.getInstance("X.509")
						.generateCertificate(new ByteArrayInputStream(t.certificat));
				if (trouve == null && !idNat.isEmpty() && idNat.equals(champSujet(c, "SERIALNUMBER"))) {
					trouve = t;
				}
			} catch (Exception e) {
				ExceptionMelmevan.ignore(e, "certificat " + t.label);
			}
		}
		if (trouve == null) {
			throw new OperationNonPermise("Aucune CPS presente dans le lecteur " + nomLecteur);
		}
		return trouve;
	}

	private static AuthProvider provider(long slot) throws ExceptionMelmevan {
		AuthProvider p = providers.get(slot);
		if (p == null) {
			String conf = "--name=CPS" + slot + "\nlibrary=" + AssertionIniManager.getInstance().getCryptolibPath()
					+ "\nslot=" + slot + "\n";
			p = (AuthProvider) Security.getProvider("SunPKCS11").configure(conf);
			providers.put(slot, p);
		}
		return p;
	}

	/**
	 * Signe doc avec la CPS ; un code porteur non vide ouvre une nouvelle session. Le certificat et
	 * la signature sont ajoutes au document.
	 */
	public static synchronized void signer(AssertionDocument doc, String nomLecteur, ExtractCPS cps, String pin)
			throws ExceptionMelmevan {
		AuthProvider p = provider(token(nomLecteur, cps.getCn()).slot);
		KeyStore ks;
		try {
			ks = KeyStore.getInstance("PKCS11", p);
			if (!pin.isEmpty()) {
				p.logout();
				cps.setSession(false);
			}
			ks.load(null, pin.isEmpty() ? null : pin.toCharArray());
		} catch (Exception e) {
			throw new ParameterException("Code porteur CPS incorrect", CODE_PIN);
		}
		try {
			for (String alias : Collections.list(ks.aliases())) {
				if (ks.isKeyEntry(alias)) {
					X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
					doc.put(AssertionDocument.CERTIFICAT, Base64.getEncoder().encodeToString(cert.getEncoded()));
					Signature s = Signature.getInstance(AssertionDocument.ALGO, p);
					s.initSign((PrivateKey) ks.getKey(alias, null));
					s.update(doc.getContenu());
					doc.put(AssertionDocument.SIGNATURE, Base64.getEncoder().encodeToString(s.sign()));
					cps.setSession(true);
					return;
				}
			}
		} catch (Exception e) {
			throw new FatalException("Signature CPS", e);
		}
		throw new OperationNonPermise("Session CPS fermee : code porteur requis");
	}
}
