/*
 * Checks the SSV function table from CSVFileSSVFunctions: seven columns, with checkNbColumns
 * returning 0. It also checks the parameter array SSVDataAccess builds for lireDroitsVitale,
 * captured by a recording SSVCaller instead of the library, and that an unknown function name
 * raises IdentifiantInconnuException.
 */
package melmevan.SSVFunction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import melmevan.exception.ExceptionMelmevan;
import melmevan.exception.IdentifiantInconnuException;
import melmevan.lecteur.config.GalssManager;
import melmevan.util.DumpFncParam;
import org.junit.jupiter.api.Test;

import java.util.List;

class CSVFileSSVFunctionsTest {

	/** Garde les parametres que SSVDataAccess passe a la librairie. */
	static class Enregistreur implements SSVCaller {
		/**
		 * Holds the array from the latest call; each call overwrites it.
		 */
		String[] params;

		public long init() { return 1; }
		public void term() { }
		public boolean keepInstance() { return false; }
		/**
		 * Delegating the dump overload means either call path records the parameters.
		 */
		public int SSV_Call(String[] p, List<DumpFncParam> d, boolean m) { return SSV_Call(p); }
		public int SSV_Call(String[] p) { params = p; return 0; }
		public int getLastError() { return 0; }
		public ExceptionMelmevan getExceptionMelmevan() { return null; }
	}

	@Test
	void lignesDeSeptColonnesPuisRessourcesAuxIndicesAttendus() throws Exception {
		CSVFileSSVFunctions csv = CSVFileSSVFunctions.getInstance();
		assertEquals(7, csv.getNbColumns());
		assertEquals(0, csv.checkNbColumns());

		Enregistreur fnc = new Enregistreur();
		// With an empty PS resource and an empty code, index 7 must hold the GALSS ini and index 9
		// the Vitale resource, and both emptiness helpers report true.
		new SSVDataAccess("", "VIT1", fnc).lireDroitsVitale("", "20240101");
		String[] p = fnc.params;
		assertEquals("LECTVITALE", p[0]);
		assertEquals("SSV_LireDroitsVitale", p[2]);
		assertEquals(GalssManager.getInstance().getGalssIniSesam(), p[7]);
		assertEquals("VIT1", p[9]);
		assertTrue(SSVDataAccess.cpsVitaleNomRessourceEmpty(p));
		assertTrue(SSVDataAccess.vitaleCodePorteurEmpty(p));

		// With "PS1" and "1234", index 8 carries the PS resource and index 10 the code, so both
		// helpers turn false.
		new SSVDataAccess("PS1", "VIT1", fnc).lireDroitsVitale("1234", "20240101");
		assertEquals("PS1", fnc.params[8]);
		assertEquals("1234", fnc.params[10]);
		assertFalse(SSVDataAccess.cpsVitaleNomRessourceEmpty(fnc.params));
		assertFalse(SSVDataAccess.vitaleCodePorteurEmpty(fnc.params));

		assertThrows(IdentifiantInconnuException.class, () -> csv.getAllParamsSTR("INCONNUE"));
	}
}
