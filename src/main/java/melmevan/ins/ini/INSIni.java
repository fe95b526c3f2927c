/*
 * Holds the settings bound from the INS ini file in two sections: INS, with the assertion folder,
 * client package name, service addresses and the PKCS#12 keystore and truststore paths and
 * passwords, and REQINS, with assertion lifetimes in milliseconds. Each field is filled through
 * the key named in its BindingIni annotation, and INSIniManager reads the values back through the
 * getters.
 */
package melmevan.ins.ini;

import melmevan.filemanager.annotation.BindingIni;
import melmevan.filemanager.annotation.BindingIni.Category;
import melmevan.filemanager.annotation.DefaultValue;

/**
 * config/ins.ini : service INSi, magasins de certificats et durees des assertions.
 */
public class INSIni {

	/**
	 * Bound to the [INS] section; created here so the getter returns an object before any binding
	 * takes place.
	 */
	@BindingIni(value = "INS", type = Category.SECTION)
	SectionINS sectionINS = new SectionINS();

	@BindingIni(value = "REQINS", type = Category.SECTION)
	SectionReqINS sectionReqINS = new SectionReqINS();

	public SectionINS getSectionINS() {
		return sectionINS;
	}

	public SectionReqINS getSectionReqINS() {
		return sectionReqINS;
	}

	public static class SectionINS {
		@BindingIni("FolderAssertion")
		@DefaultValue("assertion")
		String folderAssertion;

		/**
		 * INSIniManager.getPackageClientINS turns this text into a PACKAGE_COMPAT_INS constant and
		 * raises ParameterException for a name it cannot match.
		 */
		@BindingIni("PackageClient")
		@DefaultValue("INS_04_00")
		String packageClient;

		/** Adresse du teleservice INSi. */
		@BindingIni("UrlService")
		String urlService;

		/** Adresse du service de recherche des AMC. */
		@BindingIni("UrlAMC")
		String urlAMC;

		/** Magasin PKCS#12 des certificats d'authentification INS. */
		@BindingIni("Keystore")
		String keystore;

		/**
		 * The same password opens the keystore in INSIniManager.charger and protects it again in
		 * saveKeystore.
		 */
		@BindingIni("KeystorePassword")
		String keystorePassword;

		/** Magasin PKCS#12 des autorites de confiance des services. */
		@BindingIni("Truststore")
		String truststore;

		@BindingIni("TruststorePassword")
		String truststorePassword;

		public String getFolderAssertion() {
			return folderAssertion;
		}

		public String getPackageClient() {
			return packageClient;
		}

		public String getUrlService() {
			return urlService;
		}

		public String getUrlAMC() {
			return urlAMC;
		}

		public String getKeystore() {
			return keystore;
		}

		public String getKeystorePassword() {
			return keystorePassword;
		}

		public String getTruststore() {
			return truststore;
		}

		public String getTruststorePassword() {
			return truststorePassword;
		}
	}

	public static class SectionReqINS {
		/**
		 * The annotated default 3600000 ms is one hour; AssertionUtil.creerDocument adds it to the
		 * current time to set Expire on CPS assertions.
		 */
		@BindingIni("DureeCPS")
		@DefaultValue("3600000")
		long dureeCPSMillis;

		/**
		 * The annotated default 600000 ms is ten minutes; AssertionUtil.creerDocument uses it for
		 * every assertion type other than CPS.
		 */
		@BindingIni("DureeVitale")
		@DefaultValue("600000")
		long dureeVitaleMillis;

		public long getDureeCPSMillis() {
			return dureeCPSMillis;
		}

		public long getDureeVitaleMillis() {
			return dureeVitaleMillis;
		}
	}
}
