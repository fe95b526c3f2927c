/*
 * Checks ValidationCmdINS on a search request table and on authentication strings. ins2 builds the
 * request table, and each call either returns normally or throws ParameterException.
 */
package melmevan.ins.core.ws.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import melmevan.constant.IINS;
import melmevan.exception.ParameterException;
import melmevan.table.Table;

import org.junit.jupiter.api.Test;

class ValidationCmdINSTest {

	/**
	 * Builds a minimal table with only birth name, first name and birth date. The date is passed
	 * through as given, so empty or invalid values can be tried.
	 */
	static Table<String> ins2(String date) {
		Table<String> t = new Table<String>();
		t.put("NomNaissBene", "LEROY");
		t.put("PrenomNaissBene", "ANNE");
		t.put("DateNaissBene", date);
		return t;
	}

	@Test
	void dateDeNaissanceAbsenteOuInvalideRefusee() throws Exception {
		ValidationCmdINS.checkTableLecINS(IINS.INS_WS.INS2_RECH_SANS_CV, ins2("19750101"));
		ParameterException e = assertThrows(ParameterException.class,
				() -> ValidationCmdINS.checkTableLecINS(IINS.INS_WS.INS2_RECH_SANS_CV, ins2("")));
		// The message must name the DateNaissBene field, so the caller can see which parameter
		// failed.
		assertTrue(e.getMessage().contains("DateNaissBene"), e.getMessage());
		assertThrows(ParameterException.class,
				() -> ValidationCmdINS.checkTableLecINS(IINS.INS_WS.INS2_RECH_SANS_CV, ins2("19750231")));
		// INS1 exige le NIR de l'assure
		assertThrows(ParameterException.class,
				() -> ValidationCmdINS.checkTableLecINS(IINS.INS_WS.INS1_RECH_CV, ins2("19750101")));
	}

	@Test
	void authentificationCpsSansCodeOuCertificatSansStructureRefusee() throws Exception {
		// A type and a code separated by ^ are split into a two-element array.
		assertArrayEquals(new String[] { "CERT_AUTO", "123" },
				ValidationCmdINS.checkAuthentificationINS(IINS.INS_WS.INS2_RECH_SANS_CV, "CERT_AUTO^123", false, false));
		// A CARTE_CPS type with nothing after ^ is refused.
		assertThrows(ParameterException.class,
				() -> ValidationCmdINS.checkAuthentificationINS(IINS.INS_WS.INS2_RECH_SANS_CV, "CARTE_CPS^", false, false));
		// CERT_MANU with an empty second part is refused when the last flag is true.
		assertThrows(ParameterException.class,
				() -> ValidationCmdINS.checkAuthentificationINS(IINS.INS_WS.INS2_RECH_SANS_CV, "CERT_MANU^", false, true));
	}
}
