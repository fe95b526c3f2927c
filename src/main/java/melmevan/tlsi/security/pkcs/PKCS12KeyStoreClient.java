/*
 * Manages the INS client certificates of a PKCS#12 store. A single shared instance takes its
 * KeyStore from INSIniManager on first use, or from login, until reload clears it. Each key entry
 * is wrapped as a PKCS12ClientCert, chosen by the O, OU and CN of its subject, and ajouter copies
 * an entry in and saves the store. PKCS12CertFileStore writes a received PKCS#12 file to disk and
 * then loads it.
 */
package melmevan.tlsi.security.pkcs;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import melmevan.exception.ExceptionMelmevan;
import melmevan.exception.FatalException;
import melmevan.exception.OperationNonPermise;
import melmevan.exception.ParameterException;
import melmevan.ins.ini.INSIniManager;
import melmevan.time.TimeManager;
import melmevan.tlsi.assertion.SignatureCPS;
import melmevan.util.ByteArray;

/**
 * Le magasin PKCS#12 des certificats d'authentification INS. Un certificat est choisi par son
 * sujet : O = offre, OU = structure, CN = mode d'authentification.
 */
public class PKCS12KeyStoreClient {
	public static final int CODE_CERT = 15100;
	private static PKCS12KeyStoreClient instance;
	private KeyStore keyStore;

	public static synchronized PKCS12KeyStoreClient getInstance() {
		if (instance == null) {
			instance = new PKCS12KeyStoreClient();
		}
		return instance;
	}

	/** Le prochain acces relit le magasin. */
	public synchronized void reload() {
		keyStore = null;
	}

	/**
	 * Replaces the store until the next reload. A null ks makes the next access load the store
	 * from INSIniManager again.
	 */
	public synchronized void login(KeyStore ks) {
		keyStore = ks;
	}

	private synchronized KeyStore magasin() throws ExceptionMelmevan {
		if (keyStore == null) {
			keyStore = INSIniManager.getInstance().getKeystore();
		}
		return keyStore;
	}

	public List<PKCS12ClientCert> getCertificats() throws ExceptionMelmevan {
		KeyStore ks = magasin();
		List<PKCS12ClientCert> l = new ArrayList<PKCS12ClientCert>();
		try {
			for (String alias : Collections.list(ks.aliases())) {
				// Only key entries become certificates. Each wrapper carries the INS store
				// password, which is later used to read its key.
				if (ks.isKeyEntry(alias)) {
					l.add(new PKCS12ClientCert(ks, alias, INSIniManager.getInstance().getKeystorePassword()));
				}
			}
		} catch (ExceptionMelmevan e) {
			throw e;
		} catch (Exception e) {
			throw new FatalException("Magasin INS", e);
		}
		return l;
	}

	public PKCS12ClientCert getClientCertificate(String offre, String numFactCle, String idStructure, String cn)
			throws ExceptionMelmevan {
		for (PKCS12ClientCert c : getCertificats()) {
			// Offre and CN must match exactly, and an empty idStructure accepts any structure. The
			// first match in the store's alias enumeration wins; no match gives ParameterException
			// CODE_CERT.
			if (c.getOffre().equals(offre) && c.getCN().equals(cn)
					&& (idStructure.isEmpty() || c.getIDStructure().equals(idStructure))) {
				return c;
			}
		}
		throw new ParameterException("Aucun certificat INS " + offre + " " + cn + " pour la structure " + idStructure,
				CODE_CERT);
	}

	/** Ajoute (ou remplace) le certificat c dans le magasin INS et l'enregistre. */
	public synchronized PKCS12ClientCert ajouter(PKCS12ClientCert c) throws ExceptionMelmevan {
		KeyStore ks = magasin();
		char[] pwd = INSIniManager.getInstance().getKeystorePassword();
		// Example: O "A", OU "123", CN "Mode" gives alias "a-123-mode". A later certificate with
		// the same three fields replaces that entry.
		String alias = (c.getOffre() + "-" + c.getIDStructure() + "-" + c.getCN()).toLowerCase();
		try {
			// The key is read with the source store's password and re-protected with the INS store
			// password. The returned wrapper refers to the INS store entry.
			ks.setKeyEntry(alias, c.ks.getKey(c.alias, c.password), pwd, c.ks.getCertificateChain(c.alias));
		} catch (Exception e) {
			throw new FatalException("Ajout du certificat " + alias, e);
		}
		INSIniManager.getInstance().saveKeystore(ks);
		return new PKCS12ClientCert(ks, alias, pwd);
	}

	/** Un certificat client (et sa cle) d'un magasin PKCS#12. */
	public static class PKCS12ClientCert {
		final KeyStore ks;
		final String alias;
		final char[] password;
		final X509Certificate cert;

		PKCS12ClientCert(KeyStore ks, String alias, char[] password) throws ExceptionMelmevan {
			this.ks = ks;
			this.alias = alias;
			this.password = password;
			try {
				this.cert = (X509Certificate) ks.getCertificate(alias);
			} catch (Exception e) {
				throw new FatalException("Certificat " + alias, e);
			}
		}

		public String getCN() {
			return SignatureCPS.champSujet(cert, "CN");
		}

		public String getIDStructure() {
			return SignatureCPS.champSujet(cert, "OU");
		}

		public String getOffre() {
			return SignatureCPS.champSujet(cert, "O");
		}

		/** Client HTTPS qui presente ce seul certificat. */
		public PkcsHttpsCustomClient getHttpsClient() throws ExceptionMelmevan {
			try {
				KeyStore un = KeyStore.getInstance("PKCS12");
				// A fresh store holding only this entry, so the key manager can present no other
				// certificate.
				un.load(null, null);
				un.setKeyEntry(alias, ks.getKey(alias, password), password, ks.getCertificateChain(alias));
				return new PkcsHttpsCustomClient(un, password);
			} catch (Exception e) {
				throw new FatalException("Certificat " + alias, e);
			}
		}

		/** "CERT|alias|CN|structure|offre|fin de validite". */
		public ByteArray toSegment() {
			return new ByteArray("CERT|" + alias + "|" + getCN() + "|" + getIDStructure() + "|" + getOffre() + "|"
					+ TimeManager.FORMAT_DATE.format(cert.getNotAfter()));
		}
	}

	/** Un certificat PKCS#12 recu avec la commande, ecrit dans certFile. */
	public static class PKCS12CertFileStore {
		private final File certFile;
		private final String pin;
		private final ByteArray p12;
		private KeyStore ks;

		public PKCS12CertFileStore(File certFile, String pin, ByteArray p12) {
			this.certFile = certFile;
			this.pin = pin;
			this.p12 = p12;
		}

		public void login() throws ExceptionMelmevan {
			try {
				// The absolute path ensures a bare file name still has a parent folder. Any
				// failure, including a wrong pin, becomes ParameterException CODE_CERT.
				certFile.getAbsoluteFile().getParentFile().mkdirs();
				Files.write(certFile.toPath(), p12.getBytes());
				KeyStore k = KeyStore.getInstance("PKCS12");
				try (InputStream in = new FileInputStream(certFile)) {
					k.load(in, pin.toCharArray());
				}
				ks = k;
			} catch (Exception e) {
				throw new ParameterException("Certificat PKCS#12 illisible ou mot de passe incorrect", CODE_CERT);
			}
		}

		public PKCS12ClientCert getClientCertificate() throws ExceptionMelmevan {
			try {
				// login must have succeeded first. The first key entry is returned with the pin as
				// key password; a store without key entries ends in OperationNonPermise.
				for (String alias : Collections.list(ks.aliases())) {
					if (ks.isKeyEntry(alias)) {
						return new PKCS12ClientCert(ks, alias, pin.toCharArray());
					}
				}
			} catch (ExceptionMelmevan e) {
				throw e;
			} catch (Exception e) {
				throw new FatalException("Certificat " + certFile, e);
			}
			throw new OperationNonPermise("Certificat PKCS#12 sans cle privee");
		}
	}
}
