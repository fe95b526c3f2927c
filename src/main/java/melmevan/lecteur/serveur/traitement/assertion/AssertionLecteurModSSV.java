/*
 * Adapts card data already read by the reader module to the IAssertionLecteur contract used by the
 * assertion factory. It holds a reader number, the raw card groups and the last CPS extract. The
 * factory's update object must be installed through setMajAssertionLecteur before callAssertionPS,
 * callAssertionVitale or checkSessionCPS, because each of them dereferences it. The PS path
 * delegates to ComputeAssertion and stores the CPS it returns, and the Vitale path then passes
 * that CPS to ComputeAssertionVitale; failures on either path become remote-log entries in the
 * returned list.
 */
package melmevan.lecteur.serveur.traitement.assertion;

import melmevan.exception.ExceptionMelmevan;
import melmevan.filemanager.log.info.LogInfo;
import melmevan.lecteur.config.ParamLecteur;
import melmevan.tlsi.assertion.AssertionDocument;
import melmevan.tlsi.assertion.ExtractCPS;
import melmevan.tlsi.lecteur.assertion.AssertionLecteurFactory;
import melmevan.tlsi.lecteur.assertion.IAssertionLecteur;
import melmevan.util.ByteArray;
import melmevan.util.GroupData;
import melmevan.util.GroupDataUtil;
import melmevan.util.ListGroupData;
import melmevan.util.SSVUtil;

import java.util.ArrayList;
import java.util.List;

public class AssertionLecteurModSSV implements IAssertionLecteur {

	/**
	 * Null until setMajAssertionLecteur is called; ModSSVAssertionProvider sets it right after
	 * asking the factory for it.
	 */
	AssertionLecteurFactory.MajAssertionLecteur majAssertionLecteur;

	/**
	 * Raw card groups, or error entries in the delete helpers; getAssertionLecteurPS passes null
	 * here.
	 */
	List<ByteArray> retCarte;
	int lecteur;
	ExtractCPS emetteurCPS;

	public AssertionLecteurModSSV(int lecteur, List<ByteArray> lstCarte, ExtractCPS emetteurCPS) {
		this.lecteur = lecteur;
		this.retCarte = lstCarte;
		this.emetteurCPS = emetteurCPS;
	}

	@Override
	public LogInfo extractErrorCarte() {
		return extractError(retCarte);
	}

	@Override
	public void setMajAssertionLecteur(AssertionLecteurFactory.MajAssertionLecteur majAssertionLecteur) {
		this.majAssertionLecteur = majAssertionLecteur;
	}

	@Override
	public AssertionLecteurFactory.MajAssertionLecteur getMajAssertionLecteur() {
		return majAssertionLecteur;
	}

	@Override
	public boolean donneesAbsenteCarte() {
		// Only a non-null, empty list counts as absent data: null gives false, [] gives true, and
		// one entry gives false.
		if (retCarte == null || !retCarte.isEmpty())
			return false;
		return true;

	}

	@Override
	public boolean donneesAbsenteVitale() throws ExceptionMelmevan {
		// The Vitale data is treated as absent when no group named "BENE" is found in the
		// converted trace.
		ListGroupData lst = new SSVUtil().conversionTrace(retCarte);
		GroupData gd = GroupDataUtil.get(lst.subList(0, lst.size()), "BENE");
		if (gd == null)
			return true;
		return false;

	}

	@Override
	public String emetteurCartePS() throws ExceptionMelmevan {
		// Empty string when no CPS extract is held, so callers need no null check.
		return emetteurCPS == null ? "" : emetteurCPS.getCn();
	}

	@Override
	public String emetteurCarteVitale() throws ExceptionMelmevan {
		return extractNumeroSerieVitale(retCarte);
	}

	@Override
	public void extractCertificatCPS(ExtractCPS extractCPS, ByteArray data, List<ByteArray> lstError) {

		return;
	}

	@Override
	public ArrayList<ByteArray> callAssertionPS(String codePS, String action) throws ExceptionMelmevan {
		ParamLecteur p = new ParamLecteur(lecteur, codePS);
		ComputeAssertion computeAssertion = new ComputeAssertion();
		String service_versionClient = majAssertionLecteur.getAssertionFactory().getService().toString();
		ArrayList<ByteArray> lstAssertion = new ArrayList<>();
		ListGroupData lstcps = new ListGroupData();
		try {
			// Overwrites the held CPS, so a later callAssertionVitale signs with it; lireAssertion
			// returns null when the card reread fails.
			emetteurCPS = computeAssertion.lireAssertion(p, lstcps, false, service_versionClient, action, lstAssertion);
		} catch (ExceptionMelmevan e) {
			lstAssertion.add(e.createLogInfo().writeRemoteLog());
		}
		return lstAssertion;

	}

	@Override
	public ArrayList<ByteArray> callAssertionVitale(String codePS, String dateConsultation, String action, String cn, boolean addCarte) throws ExceptionMelmevan {
		ParamLecteur p = new ParamLecteur(lecteur, codePS);
		String service_versionClient = majAssertionLecteur.getAssertionFactory().getService().toString();
		ComputeAssertionVitale computeAssertion = new ComputeAssertionVitale();
		ArrayList<ByteArray> lstAssertion = new ArrayList<>();
		ListGroupData lstVitale = new SSVUtil().conversion(retCarte);
		try {
			computeAssertion.lireAssertionVitale(p, lstVitale, false, service_versionClient, dateConsultation, codePS, action,
					cn, emetteurCPS, lstAssertion);
		} catch (ExceptionMelmevan e) {
			lstAssertion.add(e.createLogInfo().writeRemoteLog());
		}
		// The raw card entries are appended after the assertion output or after the error log, in
		// that order.
		lstAssertion.addAll(retCarte);
		return lstAssertion;

	}

	@Override
	public void addErrorCertificatCPS(ArrayList<ByteArray> lstError) {
		// Like the other certificate and error hooks here, this method does nothing for this
		// reader.
		return;
	}

	@Override
	public void deleteErrorCertificatCPS() {
		return;
	}

	@Override
	public void checkErrorRetourAssertion(ExtractCPS extractCPS, ArrayList<ByteArray> lstError) {

	}

	@Override
	public void addErrorCertificatCPS(ExtractCPS extractCPS, ArrayList<ByteArray> lstError) {

	}

	@Override
	public ExtractCPS getExtractCPS() {
		return emetteurCPS;
	}

	@Override
	public boolean checkSessionCPS() throws ExceptionMelmevan {
		// Called only for its possible exception; the session check fails only when getNameID
		// throws.
		majAssertionLecteur.getNameID();
		return true;
	}

	/**
	 * Returns the first entry that LogInfo recognises as a remote log, or null when none is
	 * present.
	 */
	private LogInfo extractError(List<ByteArray> lst) {
		for (ByteArray ba : lst) {
			if (LogInfo.isRemoteLog(ba))
				return LogInfo.remoteLog(ba);
		}
		return null;

	}

	private String extractTypeID_NumIDNatCPS(List<ByteArray> lstCarte) throws ExceptionMelmevan {
		ListGroupData lst = new SSVUtil().conversion(lstCarte);
		// Values 1 and 2 of the first converted group are joined with no separator, for example
		// "8" and "123" give "8123".
		return "" + lst.get(0).getValue(1) + lst.get(0).getValue(2);
	}

	private String extractNumeroSerieVitale(List<ByteArray> lstCarte) throws ExceptionMelmevan {
		ListGroupData lst = new SSVUtil().conversion(lstCarte);
		return lst.get(0).getValue(1);
	}
	
	/**
	 * Any parse or extraction exception is printed, and the method then returns an empty string.
	 */
	public String extractIssuer(ByteArray data) {
		AssertionDocument assertionDocument = new AssertionDocument();
		try {
			assertionDocument.parse(data);
			return assertionDocument.extractIssuer();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
}
