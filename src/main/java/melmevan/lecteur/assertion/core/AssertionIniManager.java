package melmevan.lecteur.assertion.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import melmevan.exception.ExceptionMelmevan;
import melmevan.exception.FatalException;
import melmevan.tlsi.pkcs11.Pkcs11Manager;

/**
 * Reglages des assertions (config/assertion.properties) : cryptolib CPS (PKCS#11) et durees.
 */
public class AssertionIniManager {
	static final String FICHIER = "config/assertion.properties";

	private static AssertionIniManager instance;

	private Properties properties;
	private Pkcs11Manager cryptolib;

	private AssertionIniManager() {
	}

	public static synchronized AssertionIniManager getInstance() {
		if (instance == null) {
			instance = new AssertionIniManager();
		}
		return instance;
	}

	/** Valeur du reglage cle (propriete systeme d'abord), null s'il est absent. */
	private synchronized String getValue(String cle) throws ExceptionMelmevan {
		if (properties == null) {
			Properties p = new Properties();
			File f = new File(FICHIER);
			if (f.isFile()) {
				try (InputStream in = new FileInputStream(f)) {
					p.load(in);
				} catch (IOException e) {
					throw new FatalException(FICHIER, e);
				}
			}
			properties = p;
		}
		return System.getProperty(cle, properties.getProperty(cle));
	}

	/** Chemin de la cryptolib CPS. */
	public String getCryptolibPath() throws ExceptionMelmevan {
		return getValue("cryptolib");
	}

	/** Ouvre la cryptolib a la premiere utilisation (et apres closeCryptolib). */
	public synchronized Pkcs11Manager getCryptolib() throws ExceptionMelmevan {
		if (cryptolib == null) {
			cryptolib = new Pkcs11Manager(getCryptolibPath());
		}
		return cryptolib;
	}

	public synchronized void closeCryptolib() throws ExceptionMelmevan {
		if (cryptolib != null) {
			Pkcs11Manager lib = cryptolib;
			cryptolib = null;
			lib.close();
		}
	}
}
