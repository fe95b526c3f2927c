/*
 * Supplies the assertion builder with ModSSV-specific settings and builds AssertionLecteurModSSV
 * instances bound to the INS factory. getFolderData picks a trace folder named after the current
 * timestamp. getAssertionProvider returns an INS ini provider only for the INS service and only
 * when the INS test property is set. That provider is created and registered with INSIniManager
 * when the manager has none. Each static helper fetches the INS factory for CPS or VITALE, wraps
 * the given card or error data in a reader object, and hands the factory's update object back to
 * it; the delete helpers then call majAssertion with an empty first argument.
 */
package melmevan.lecteur.serveur.traitement.assertion;

import melmevan.core.launch.LaunchModules;
import melmevan.core.property.MyProperties;
import melmevan.exception.ExceptionMelmevan;
import melmevan.ins.ini.INSIni;
import melmevan.ins.ini.INSIniManager;
import melmevan.lecteur.config.ParamLecteur;
import melmevan.time.TimeManager;
import melmevan.tlsi.assertion.ExtractCPS;
import melmevan.tlsi.constante.ITlsiConstante;
import melmevan.tlsi.lecteur.assertion.AssertionLecteurBuilder;
import melmevan.tlsi.lecteur.assertion.AssertionLecteurFactory;
import melmevan.util.ByteArray;
import melmevan.util.GroupData;
import melmevan.util.ListGroupData;
import melmevan.util.LocateUtil;

import java.io.File;
import java.util.ArrayList;

public class ModSSVAssertionProvider implements AssertionLecteurBuilder.IAssertionLecteurProvider {


	/**
	 * Holds the module number given to the constructor and is exposed through getNumModule.
	 */
	private int numLecteur;

	public ModSSVAssertionProvider(int numModule) {
		this.numLecteur = numModule;
	}
	
	public int getNumModule() {
		return numLecteur;
	}

	@Override
	public String getFolderData() {

		// Les données dans modSSV concerne les traces des lecteurs
		String defaultLocation = MyProperties.getModuleLocation("data");
		// Fallback chain: the "data" module location, else the located "lecteur" module, else the
		// current folder when that lookup gives an empty string.
		if (!new File(defaultLocation).exists()) {
			try {
				defaultLocation = LocateUtil.findModule("lecteur");
			} catch (ExceptionMelmevan e) {
				e.printStackTrace();
			}
			defaultLocation = defaultLocation.isEmpty() ? LaunchModules.getCurrentFolder() : defaultLocation;
		}
		// The folder is trace/<timestamp> under the chosen location, so calls made at different
		// times give different paths.
		return new File(defaultLocation, "trace/" + TimeManager.FORMAT_DATE.currentTimeStamp()).getPath();
	}

	@Override
	public AssertionLecteurBuilder.IAssertionLecteurIniProvider getAssertionProvider(ITlsiConstante.TLSI_SERVICE service) {

		switch (service) {

		case INS:
			// INS gets a provider only when the INS test property is set; every other service gets
			// null.
			if (!MyProperties.getPropertyTestINS())
				return null;
			return getInsIniProvider();
		default:
			return null;
		}

	}

	/**
	 * Enregistrement du provider Ins dans le Manager.
	 */
	private AssertionLecteurBuilder.IAssertionLecteurIniProvider getInsIniProvider() {

		AssertionLecteurBuilder.IAssertionLecteurIniProvider iniProvider = INSIniManager.getInstance().getAssertionIniProvider();
		if (iniProvider == null) {
			// The trace folder is fixed when the provider is created, and the registered provider
			// is reused afterwards.
			iniProvider = new INSINIProvider(getFolderData());
			INSIniManager.getInstance().registerIniProvider(iniProvider);
		}
		return iniProvider;
	}

	/**
	 * Implémentation avec les INS.
	 *
	 */
	public static class INSINIProvider implements AssertionLecteurBuilder.IAssertionLecteurIniProvider {

		INSIniManager manager = INSIniManager.getInstance();
		String folderData;

		public INSINIProvider(String folderData) {
			this.folderData = folderData;
		}

		@Override
		public String getVersionService() throws ExceptionMelmevan {
			ITlsiConstante.PACKAGE_COMPAT_INS versionService = INSIniManager.getInstance().getPackageClientINS();
			String packageINS = null;
			// Returns null for the INS_04_00 package and the enum's name for any other.
			if (versionService != ITlsiConstante.PACKAGE_COMPAT_INS.INS_04_00)
				packageINS = versionService.toString();
			return packageINS;
		}

		@Override
		public File getFolderAssertion() throws ExceptionMelmevan {
			INSIni ini = manager.getINSIni();
			// The assertion folder named in the INS section is resolved relative to the trace
			// folder.
			return new File(folderData, ini.getSectionINS().getFolderAssertion());
		}

		public long getDureeCPSMillis() throws ExceptionMelmevan {
			INSIni ini = manager.getINSIni();
			// Durations are read from the ini again on each call rather than cached.
			return ini.getSectionReqINS().getDureeCPSMillis();
		}

		@Override
		public long getDureeVitaleMillis() throws ExceptionMelmevan {
			INSIni ini = manager.getINSIni();
			return ini.getSectionReqINS().getDureeVitaleMillis();
		}

	}
	
	
	public static  AssertionLecteurModSSV getAssertionLecteurPS(ParamLecteur p, AssertionLecteurBuilder builder,ExtractCPS extractCPS) throws ExceptionMelmevan {
		AssertionLecteurFactory assertionFactory = builder
				.getAssertionFactory(ITlsiConstante.TLSI_SERVICE.INS, ITlsiConstante.ASSERTION_TYPE.CPS);
		
		// The reader is built with no card data; it must exist before the factory can return the
		// update object that is then set back on it.
		AssertionLecteurModSSV assertionLecteur = new AssertionLecteurModSSV(p.getLecteur(), null, extractCPS);
		AssertionLecteurFactory.MajAssertionLecteur majAssertion = assertionFactory
				.majAssertionLecteur(assertionLecteur);
		assertionLecteur.setMajAssertionLecteur(majAssertion);
		
		return assertionLecteur;
	}
	
	public static  AssertionLecteurFactory.MajAssertionLecteur getAssertionLecteurVitale(ParamLecteur p, AssertionLecteurBuilder builder, ListGroupData selBene,ExtractCPS extractCPS) throws ExceptionMelmevan {
		AssertionLecteurFactory assertionFactory = builder
				.getAssertionFactory(ITlsiConstante.TLSI_SERVICE.INS, ITlsiConstante.ASSERTION_TYPE.VITALE);
		ArrayList<ByteArray> retCarte = new ArrayList<>();
		// Each selected group is converted to bytes; a null selection leaves the card list empty.
		if (selBene != null) {
			for (GroupData gd : selBene) {
				retCarte.add(gd.convertToByteArray());
			}
		}
		AssertionLecteurModSSV assertionLecteur = new AssertionLecteurModSSV(p.getLecteur(), retCarte, extractCPS);
		AssertionLecteurFactory.MajAssertionLecteur majAssertion = assertionFactory
				.majAssertionLecteur(assertionLecteur);
		assertionLecteur.setMajAssertionLecteur(majAssertion);
		// Returns the update object rather than the reader, which stays reachable through the
		// factory wiring.
		return majAssertion;
	}
	public static  void deleteAssertionVitale(ParamLecteur p, AssertionLecteurBuilder builder, ArrayList<ByteArray> lstError,ArrayList<ByteArray> lstErrorAssert) throws ExceptionMelmevan {
		AssertionLecteurFactory assertionFactory = builder
				.getAssertionFactory(ITlsiConstante.TLSI_SERVICE.INS, ITlsiConstante.ASSERTION_TYPE.VITALE);
		
		// The error list stands in as card data, so extractErrorCarte can find a remote log in it;
		// with no CPS, emetteurCartePS returns "".
		AssertionLecteurModSSV assertionLecteur = new AssertionLecteurModSSV(p.getLecteur(), lstError, null);
		AssertionLecteurFactory.MajAssertionLecteur majAssertion = assertionFactory
				.majAssertionLecteur(assertionLecteur);
		assertionLecteur.setMajAssertionLecteur(majAssertion);
		majAssertion.majAssertion("",lstErrorAssert);
	}

	public static  void deleteAssertionPS(ParamLecteur p, AssertionLecteurBuilder builder, ArrayList<ByteArray> lstError,ArrayList<ByteArray> lstErrorAssert) throws ExceptionMelmevan {
		AssertionLecteurFactory assertionFactory = builder
				.getAssertionFactory(ITlsiConstante.TLSI_SERVICE.INS, ITlsiConstante.ASSERTION_TYPE.CPS);
		
		AssertionLecteurModSSV assertionLecteur = new AssertionLecteurModSSV(p.getLecteur(), lstError, null);
		AssertionLecteurFactory.MajAssertionLecteur majAssertion = assertionFactory
				.majAssertionLecteur(assertionLecteur);
		assertionLecteur.setMajAssertionLecteur(majAssertion);
		// Same wiring as the Vitale delete, but on the CPS factory.
		majAssertion.majAssertion("",lstErrorAssert);
	}

	

}
