/*
 * Loads the INS settings from the path in the system property insIni, or from config/ins.ini, and
 * derives from them the client package constant and the PKCS#12 keystore and truststore. Every
 * accessor goes through getINSIni, which parses the file on its first call and keeps the result.
 * charger opens a store, or creates an empty one when the file does not exist yet, and
 * saveKeystore writes it back with the configured password. The manager also holds the assertion
 * ini provider that callers register.
 */
package melmevan.ins.ini;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;

import melmevan.exception.ExceptionMelmevan;
import melmevan.exception.FatalException;
import melmevan.exception.ParameterException;
import melmevan.filemanager.FileManager;
import melmevan.filemanager.adapter.FileAccesseur;
import melmevan.filemanager.ini.IniFile;
import melmevan.tlsi.constante.ITlsiConstante;
import melmevan.tlsi.lecteur.assertion.AssertionLecteurBuilder;
import melmevan.util.EnumUtil;

/**
 * Reglages INS (config/ins.ini, ou la propriete insIni) et magasins PKCS#12 qu'ils designent.
 */
public class INSIniManager {
	/**
	 * Shared instance, created by the first call to the synchronized getInstance.
	 */
	private static INSIniManager instance;

	private IniFile<INSIni> ini;
	/**
	 * Stays null until registerIniProvider is called.
	 */
	private AssertionLecteurBuilder.IAssertionLecteurIniProvider iniProvider;

	public static synchronized INSIniManager getInstance() {
		if (instance == null) {
			instance = new INSIniManager();
		}
		return instance;
	}

	/**
	 * ini is assigned only after readFile succeeds, so a failed read leaves it null and the next
	 * call tries again; synchronization keeps concurrent first calls from reading the file twice.
	 */
	public synchronized INSIni getINSIni() throws ExceptionMelmevan {
		if (ini == null) {
			IniFile<INSIni> f = FileManager.getInstance().createIniFile(
					new FileAccesseur(System.getProperty("insIni", "config/ins.ini")), INSIni.class);
			f.readFile();
			ini = f;
		}
		return ini.getData();
	}

	public AssertionLecteurBuilder.IAssertionLecteurIniProvider getAssertionIniProvider() {
		return iniProvider;
	}

	public void registerIniProvider(AssertionLecteurBuilder.IAssertionLecteurIniProvider p) {
		iniProvider = p;
	}

	public ITlsiConstante.PACKAGE_COMPAT_INS getPackageClientINS() throws ExceptionMelmevan {
		String v = getINSIni().getSectionINS().getPackageClient();
		ITlsiConstante.PACKAGE_COMPAT_INS p = EnumUtil.getEnumValue(ITlsiConstante.PACKAGE_COMPAT_INS.class, v);
		// With the default "INS_04_00" the matching constant is returned; any text that EnumUtil
		// cannot match comes back as null and is reported with error code 0.
		if (p == null) {
			throw new ParameterException("ins.ini : PackageClient inconnu " + v, 0);
		}
		return p;
	}

	/** Magasin PKCS#12 nomme par path, vide s'il n'existe pas encore. */
	static KeyStore charger(String path, String password) throws ExceptionMelmevan {
		try {
			// A missing file yields an empty store from load(null, null), so saveKeystore can
			// create the file later. Any exception, such as a wrong password, is wrapped in
			// FatalException with the path.
			KeyStore ks = KeyStore.getInstance("PKCS12");
			File f = new File(path);
			if (f.isFile()) {
				try (InputStream in = new FileInputStream(f)) {
					ks.load(in, password.toCharArray());
				}
			} else {
				ks.load(null, null);
			}
			return ks;
		} catch (Exception e) {
			throw new FatalException("Magasin " + path, e);
		}
	}

	/** Le magasin des certificats d'authentification INS. */
	public KeyStore getKeystore() throws ExceptionMelmevan {
		INSIni.SectionINS s = getINSIni().getSectionINS();
		return charger(s.getKeystore(), s.getKeystorePassword());
	}

	public char[] getKeystorePassword() throws ExceptionMelmevan {
		// Builds a new array from the configured text on every call.
		return getINSIni().getSectionINS().getKeystorePassword().toCharArray();
	}

	public void saveKeystore(KeyStore ks) throws ExceptionMelmevan {
		File f = new File(getINSIni().getSectionINS().getKeystore());
		// The parent folders are created so that a first save into a new folder succeeds; a bare
		// file name has no parent folder.
		if (f.getParentFile() != null) {
			f.getParentFile().mkdirs();
		}
		try (OutputStream out = new FileOutputStream(f)) {
			ks.store(out, getKeystorePassword());
		} catch (Exception e) {
			throw new FatalException("Magasin " + f, e);
		}
	}

	public KeyStore getTruststore() throws ExceptionMelmevan {
		INSIni.SectionINS s = getINSIni().getSectionINS();
		return charger(s.getTruststore(), s.getTruststorePassword());
	}
}
