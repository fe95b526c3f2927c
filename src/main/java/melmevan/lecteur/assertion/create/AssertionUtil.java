/*
 * Builds and parses the text frame that returns an assertion to the client, and creates the header
 * of a new assertion document whose lifetime comes from the REQINS settings.
 */
package melmevan.lecteur.assertion.create;

import melmevan.exception.ExceptionMelmevan;
import melmevan.ins.ini.INSIniManager;
import melmevan.time.TimeManager;
import melmevan.tlsi.assertion.AssertionDocument;
import melmevan.tlsi.constante.ITlsiConstante;
import melmevan.tlsi.lecteur.assertion.AssertionLecteurResultat;
import melmevan.util.ByteArray;

import java.util.Date;

/**
 * Trame de retour d'assertion "ASSERTION|type|cn|horodatage|assertion en base64".
 */
public class AssertionUtil {
	public static final String TITRE = "ASSERTION";

	private AssertionUtil() {
	}

	public static ByteArray retourAssertion(ByteArray assertion, ITlsiConstante.ASSERTION_TYPE type, String cn,
			String timeStamp) {
		// The five fields are joined with '|'; for a null assertion the last field stays empty,
		// giving for example "ASSERTION|CPS|cn|ts|".
		ByteArray ba = new ByteArray(TITRE + "|" + type + "|" + cn + "|" + timeStamp + "|");
		return assertion == null ? ba : ba.append(assertion.encodeBase64().getBytes());
	}

	/** L'assertion de type type portee par la trame, ou null si la trame n'en est pas une. */
	public static AssertionLecteurResultat extraire(ByteArray trame, ITlsiConstante.ASSERTION_TYPE type) {
		// The limit of -1 keeps a trailing empty field, so a frame with no assertion still splits
		// into five parts; without it the frame would give four parts and be rejected. A '|'
		// inside cn or the timestamp also changes the count and yields null.
		String[] f = trame.convertToString().split("\\|", -1);
		if (f.length != 5 || !TITRE.equals(f[0]) || !type.name().equals(f[1])) {
			return null;
		}
		// An empty assertion field gives null content rather than an empty decoded array.
		return new AssertionLecteurResultat(f[4].isEmpty() ? null : new ByteArray(f[4]).decodeBase64(), f[2], f[3]);
	}

	/** En-tete d'une assertion : type, service, emetteur, horodatage et fin de validite. */
	public static AssertionDocument creerDocument(ITlsiConstante.ASSERTION_TYPE type, String service, String issuer)
			throws ExceptionMelmevan {
		// CPS takes DureeCPS and every other type takes DureeVitale; with the defaults, a CPS
		// assertion expires 3600000 ms, one hour, after its TimeStamp.
		long duree = type == ITlsiConstante.ASSERTION_TYPE.CPS
				? INSIniManager.getInstance().getINSIni().getSectionReqINS().getDureeCPSMillis()
				: INSIniManager.getInstance().getINSIni().getSectionReqINS().getDureeVitaleMillis();
		// Read once so that TimeStamp and Expire are both computed from the same instant.
		long now = System.currentTimeMillis();
		AssertionDocument doc = new AssertionDocument();
		doc.put("Type", type.name());
		doc.put("Service", service);
		doc.put("Issuer", issuer);
		doc.put("TimeStamp", TimeManager.FORMAT_DATE_HMS.format(new Date(now)));
		doc.put("Expire", TimeManager.FORMAT_DATE_HMS.format(new Date(now + duree)));
		return doc;
	}
}
