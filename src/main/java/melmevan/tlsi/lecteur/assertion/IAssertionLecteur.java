/*
 * Reader side driven by MajAssertionLecteur. It reports card state and card errors, supplies the
 * Vitale issuer and the CPS extract, and runs the PS and Vitale assertion calls. The factory
 * splits the frame lists from those calls into remote-log errors and the assertion.
 */
package melmevan.tlsi.lecteur.assertion;

import java.util.ArrayList;
import java.util.List;

import melmevan.exception.ExceptionMelmevan;
import melmevan.filemanager.log.info.LogInfo;
import melmevan.tlsi.assertion.ExtractCPS;
import melmevan.util.ByteArray;

/**
 * Le lecteur qui fournit les cartes et produit les assertions pour un MajAssertionLecteur.
 */
public interface IAssertionLecteur {
	LogInfo extractErrorCarte();

	void setMajAssertionLecteur(AssertionLecteurFactory.MajAssertionLecteur m);

	AssertionLecteurFactory.MajAssertionLecteur getMajAssertionLecteur();

	/**
	 * When true, no kept Vitale assertion is reused, and majAssertion deletes the kept one.
	 */
	boolean donneesAbsenteCarte();

	boolean donneesAbsenteVitale() throws ExceptionMelmevan;

	String emetteurCartePS() throws ExceptionMelmevan;

	String emetteurCarteVitale() throws ExceptionMelmevan;

	void extractCertificatCPS(ExtractCPS e, ByteArray data, List<ByteArray> lstError);

	ArrayList<ByteArray> callAssertionPS(String codePS, String action) throws ExceptionMelmevan;

	/**
	 * MajAssertionLecteur passes the current FORMAT_DATE timestamp as dateConsultation and true
	 * for addCarte.
	 */
	ArrayList<ByteArray> callAssertionVitale(String codePS, String dateConsultation, String action, String cn,
			boolean addCarte) throws ExceptionMelmevan;

	void addErrorCertificatCPS(ArrayList<ByteArray> lstError);

	void deleteErrorCertificatCPS();

	void checkErrorRetourAssertion(ExtractCPS e, ArrayList<ByteArray> lstError);

	void addErrorCertificatCPS(ExtractCPS e, ArrayList<ByteArray> lstError);

	ExtractCPS getExtractCPS();

	boolean checkSessionCPS() throws ExceptionMelmevan;
}
