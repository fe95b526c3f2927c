/*
 * Static checks on the arguments of the INS commands. Each check throws ParameterException with
 * code 15001 at the first failure and otherwise returns the normalized value or nothing. Command
 * parsing can apply them in turn: service, responsible PS, authentication, field table, insured
 * and beneficiary groups, and finally a received certificate against the chosen mode and
 * structure.
 */
package melmevan.ins.core.ws.client;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;

import melmevan.constant.IINS;
import melmevan.exception.ExceptionMelmevan;
import melmevan.exception.ParameterException;
import melmevan.table.Table;
import melmevan.tlsi.security.pkcs.PKCS12KeyStoreClient;
import melmevan.util.ADRUtil;
import melmevan.util.EnumUtil;
import melmevan.util.GroupDataUtil;
import melmevan.util.ListGroupData;

/**
 * Controles des arguments des commandes LECINS et LECINSVITA.
 */
public class ValidationCmdINS {
	public static final int CODE = 15001;
	/**
	 * STRICT resolution with "uuuu" rejects out-of-range days and months, such as a 30th of
	 * February, instead of adjusting them.
	 */
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("uuuuMMdd")
			.withResolverStyle(ResolverStyle.STRICT);

	private ValidationCmdINS() {
	}

	public static IINS.INS_WS checkServiceINS12(String s) throws ExceptionMelmevan {
		IINS.INS_WS service = EnumUtil.getEnumValue(IINS.INS_WS.class, s);
		if (service == null) {
			throw new ParameterException("Service INS inconnu : " + s, CODE);
		}
		return service;
	}

	public static String checkPSResponsable(String s) throws ExceptionMelmevan {
		// A null or blank value is accepted as "", meaning no responsible PS. Anything else must
		// be exactly 8 or 9 digits.
		String ps = s == null ? "" : s.trim();
		if (!ps.isEmpty() && !ps.matches("\\d{8,9}")) {
			throw new ParameterException("Numero de PS responsable invalide : " + ps, CODE);
		}
		return ps;
	}

	/**
	 * "MODE^structure" : la CPS demande son code porteur, un certificat d'organisation sa structure
	 * (sauf certificat envoye avec la commande). Rend {nom du mode, structure}.
	 */
	public static String[] checkAuthentificationINS(IINS.INS_WS s, String authArg, boolean inCert, boolean inPin)
			throws ExceptionMelmevan {
		// The limit of 2 keeps further '^' in the structure, so "MODE^A^B" gives the structure
		// "A^B". A null argument is treated as "", which fails the mode lookup.
		String[] f = (authArg == null ? "" : authArg).split("\\^", 2);
		IINS.INS_MODE_AUTH mode = EnumUtil.getEnumValue(IINS.INS_MODE_AUTH.class, f[0]);
		String structure = f.length > 1 ? f[1].trim() : "";
		if (mode == null) {
			throw new ParameterException("Mode d'authentification INS absent ou inconnu : " + f[0], CODE);
		}
		// CPS authentication needs either a certificate or a PIN in the command. Other modes need
		// either a certificate or a structure.
		if (mode == IINS.INS_MODE_AUTH.CARTE_CPS && !inCert && !inPin) {
			throw new ParameterException("Code porteur CPS requis pour " + s, CODE);
		}
		if (mode != IINS.INS_MODE_AUTH.CARTE_CPS && !inCert && structure.isEmpty()) {
			throw new ParameterException("Structure requise pour l'authentification " + mode.getCN(), CODE);
		}
		return new String[] { mode.name(), structure };
	}

	private static void requis(Table<?> t, String... champs) throws ExceptionMelmevan {
		for (String c : champs) {
			Object v = t.get(c);
			// Rejects a field that is absent, null or only whitespace.
			if (v == null || v.toString().trim().isEmpty()) {
				throw new ParameterException("Champ INS obligatoire absent : " + c, CODE);
			}
		}
	}

	private static void format(Table<?> t, String champ, String regex) throws ExceptionMelmevan {
		Object v = t.get(champ);
		// Absent or empty values skip the format test; checking that a field is present is left to
		// requis.
		if (v != null && !v.toString().isEmpty() && !v.toString().matches(regex)) {
			throw new ParameterException("Champ INS invalide : " + champ + " = " + v, CODE);
		}
	}

	/** Champs obligatoires du service et formats (NIR, cle, date, rang, sexe). */
	public static void checkTableLecINS(IINS.INS_WS s, Table<?> t) throws ExceptionMelmevan {
		// INS1_RECH_CV searches by NIR, key, birth date and rank. The other services search by
		// birth date, birth name and first name.
		if (s == IINS.INS_WS.INS1_RECH_CV) {
			requis(t, "NirAssuBene", "NirAssuBeneCle", "DateNaissBene", "RangNaissBene");
		} else {
			requis(t, "DateNaissBene", "NomNaissBene", "PrenomNaissBene");
		}
		// A NIR is 13 characters, and the second may be A or B.
		format(t, "NirAssuBene", "[0-9][0-9AB][0-9]{11}");
		format(t, "NirAssuBeneCle", "\\d{2}");
		format(t, "RangNaissBene", "\\d{1,3}");
		format(t, "SexeBene", "[MFI]");
		Object d = t.get("DateNaissBene");
		// Both branches above require DateNaissBene, so d is non-null and non-blank here. Any
		// parse failure is reported as a bad birth date.
		try {
			LocalDate.parse(d.toString(), DATE);
		} catch (RuntimeException e) {
			throw new ParameterException("Date de naissance invalide : " + d, CODE);
		}
	}

	/** Un seul beneficiaire par requete, et son assure avec lui. */
	public static void checkAssuBene(IINS.INS_WS s, ListGroupData l) throws ExceptionMelmevan {
		int nb = ADRUtil.countBene(l);
		// A request with no beneficiary passes. Two or more are rejected, and a single one needs
		// an ASSU group beside it.
		if (nb > 1) {
			throw new ParameterException("Un seul beneficiaire par requete " + s, CODE);
		}
		if (nb == 1 && GroupDataUtil.get(l, "ASSU") == null) {
			throw new ParameterException("Groupe ASSU absent pour le beneficiaire", CODE);
		}
	}

	/** Vérifie que le certificat correspond à la structure et au mode d'authentification. */
	public static void checkCertificatStructure(PKCS12KeyStoreClient.PKCS12ClientCert c, IINS.INS_MODE_AUTH m,
			String idStructure) throws ExceptionMelmevan {
		IINS.INS_MODE_AUTH modeCert = EnumUtil.getEnumValue(IINS.INS_MODE_AUTH.class, c.getCN());
		// The certificate CN must name a non-CPS mode. Under CPS authentication any such
		// certificate is accepted; otherwise it must match the requested mode. The structure is
		// compared only when one was given.
		if (modeCert == null || modeCert == IINS.INS_MODE_AUTH.CARTE_CPS) {
			throw new ParameterException("Certificat non INS : " + c.getCN(), CODE);
		}
		if (m != IINS.INS_MODE_AUTH.CARTE_CPS && m != modeCert) {
			throw new ParameterException("Certificat " + c.getCN() + " pour le mode " + m.getCN(), CODE);
		}
		if (!idStructure.isEmpty() && !idStructure.equals(c.getIDStructure())) {
			throw new ParameterException("Certificat de la structure " + c.getIDStructure() + " et non " + idStructure, CODE);
		}
	}
}
