package melmevan.core.property;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Options du module, lues dans config/melmevan.properties (repertoire de travail) ; une propriete
 * systeme du meme nom (-Dnom=valeur) l'emporte. Cle absente = option desactivee.
 */
public class MyProperties {
	static final String FICHIER = "config/melmevan.properties";

	private static Properties properties = null;

	private MyProperties() {
	}

	private static synchronized String get(String cle) {
		if (properties == null) {
			properties = new Properties();
			File f = new File(FICHIER);
			if (f.isFile()) {
				try (InputStream in = new FileInputStream(f)) {
					properties.load(in);
				} catch (IOException e) {
					System.err.println(FICHIER + " : " + e);
				}
			}
		}
		return System.getProperty(cle, properties.getProperty(cle));
	}

	private static boolean option(String cle) {
		return Boolean.parseBoolean(get(cle));
	}

	/** Session de test CNDA : pas de nouvel essai de lecture Vitale sans CPS. */
	public static boolean getPropertyCNDA() {
		return option("CNDA");
	}

	/** Option 7 : l'outil de configuration traite lui-meme les filieres (sinon ConfigGalss). */
	public static boolean getPropertyTestAdd7() {
		return option("7");
	}

	/** Option 8 : ini ModSSV de version 1.40.14 si present. */
	public static boolean getPropertyTestAdd8() {
		return option("8");
	}

	/** Commandes ADRi (assertions, VERSION, SYSPROP, TESTCRYPTOLIB) retirees. */
	public static boolean getPropertyTestNoAdri() {
		return option("TestNoAdri");
	}

	public static boolean getPropertyTestSELAMC() {
		return option("TestSELAMC");
	}

	public static boolean getPropertyTestINS() {
		return option("TestINS");
	}

	public static boolean getPropertyTestPost() {
		return option("TestPost");
	}

	/** Repertoire des modules : propriete moduleDir, sinon le repertoire de travail. */
	public static String getModuleDir() {
		String dir = get("moduleDir");
		return new File(dir == null ? System.getProperty("user.dir") : dir).getAbsolutePath();
	}

	/** Repertoire du module name sous le repertoire des modules (peut ne pas exister). */
	public static String getModuleLocation(String name) {
		return new File(getModuleDir(), name).getPath();
	}
}
