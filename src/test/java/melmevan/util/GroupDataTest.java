/*
 * Checks three pieces of melmevan.util. ByteArray.split must keep empty fields. GroupData must
 * place repeated fields according to its DefinitionBlocExt list. ADRUtil must count BENE groups
 * and select one BENE with the groups shared by all of them. The def helper builds definitions
 * from a seven-string array, and groupe fills groups that have no definition by index.
 */
package melmevan.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import melmevan.exception.ExceptionMelmevan;
import melmevan.structure.DefinitionBlocExt;

class GroupDataTest {

	private static DefinitionBlocExt def(String id, int nbOcc, int nbSub) {
		// The last two strings carry nbOcc and nbSub; the other five are fixed for every
		// definition built here.
		return new DefinitionBlocExt(new String[] { id, "A", "N", "0", "20", "" + nbOcc, "" + nbSub });
	}

	private static GroupData groupe(String titre, String... valeurs) {
		GroupData gd = new GroupData(0, titre, List.of());
		for (int i = 0; i < valeurs.length; i++) {
			gd.setValue(i, valeurs[i]);
		}
		return gd;
	}

	@Test
	void splitGardeLesChampsVides() {
		// "BENE||x|" gives BENE, "", x, "": both the inner and the trailing empty fields are kept.
		ByteArray[] f = new ByteArray("BENE||x|").split((byte) '|');
		assertEquals(4, f.length);
		assertEquals("", f[1].convertToString());
		assertEquals("", f[3].convertToString());
	}

	@Test
	void champsRepetesSuiventLaDefinition() throws ExceptionMelmevan {
		// Compteur de 2 occurrences max de (Code, Lib), puis Nom : Nb|Code|Lib|Code|Lib|Nom.
		GroupData gd = new GroupData(5, "TEST",
				Arrays.asList(def("Nb", 2, 2), def("Code", 1, 0), def("Lib", 1, 0), def("Nom", 1, 0)));
		// Values v0 to v5 fill Nb, Code, Lib, Code, Lib, Nom, so Code reads its first occurrence
		// v1 and Nom gets v5; the serialised form puts the title first.
		for (int i = 0; i < 6; i++) {
			gd.setValue(i, "v" + i);
		}
		assertEquals("v5", gd.getValueString("Nom"));
		assertEquals("v1", gd.getValueString("Code"));
		assertEquals("TEST|v0|v1|v2|v3|v4|v5", gd.convertToByteArray().convertToString());
		assertThrows(ExceptionMelmevan.class, () -> gd.getValueString("Absent"));
	}

	@Test
	void selectBeneGardeLesGroupesCommunsEtUnBloc() throws ExceptionMelmevan {
		ListGroupData carte = new ListGroupData();
		// A group following a BENE belongs to that beneficiary. Selecting 1 keeps ASSU, b1 and X
		// (3 groups), selecting 2 keeps ASSU and b2 (2 groups), and 3 exceeds the count of 2 and
		// throws.
		carte.addAll(Arrays.asList(groupe("ASSU", "a"), groupe("BENE", "b1"), groupe("X", "x1"), groupe("BENE", "b2")));
		assertEquals(2, ADRUtil.countBene(carte));
		ListGroupData second = ADRUtil.selectBene(carte, 2);
		assertEquals(2, second.size());
		assertEquals("b2", GroupDataUtil.get(second, "BENE").getValue(0));
		assertEquals(3, ADRUtil.selectBene(carte, 1).size());
		assertThrows(ExceptionMelmevan.class, () -> ADRUtil.selectBene(carte, 3));
	}
}
