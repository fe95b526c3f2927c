package melmevan.SSVFunction;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import melmevan.exception.SSVLibException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Appels natifs par la librairie de remplacement (stubs/native), depuis la racine du depot.
 */
class SSVCallerNativeImplTest {
	static final String P5 = "C:/modSSV/SSVJava/src/melmevan/SSVFunctionTest/";

	@Test
	void transfertRendLesZonesALidentique() throws Exception {
		Path out = Path.of(P5, "out", "donneesBinaire_S.jpg");
		Files.deleteIfExists(out);
		SSVMemoryZoneTest.main(new String[0]);
		assertArrayEquals(Files.readAllBytes(Path.of(P5, "in", "donneesBinaire.jpg")), Files.readAllBytes(out));
		assertArrayEquals(Files.readAllBytes(Path.of(P5, "in", "donneesTexte.txt")),
				Files.readAllBytes(Path.of(P5, "out", "donneesTexte_S.txt")));
	}

	@Test
	void lectureVitaleRendLesGroupesDesDeuxBeneficiaires() throws Exception {
		SSVMemoryZoneNativeImplS memS = new SSVMemoryZoneNativeImplS();
		SSVDataAccess acces = new SSVDataAccess("PS1", "VIT1", new SSVCallerNativeImpl(new SSVMemoryZoneNativeImplE(), memS));
		assertEquals(0, acces.lireDroitsVitale("1234", "20260101"));
		byte[] raw = memS.getZone(0);
		SSVDataBlockSeq seq = new SSVDataBlockSeq();
		seq.attach(raw);
		List<SSVDataGroupReader> groupes = SSVDataGroupReader.readGroupSeq(seq, raw.length);
		assertEquals(2, groupes.stream().filter(g -> g.getNumGroup() == 0x68).count());
		assertEquals(0x65, groupes.get(0).getNumGroup());
	}

	@Test
	void carteAbsenteEtCodeFauxDonnentLErreurSSV() {
		SSVDataAccess sansCarte = new SSVDataAccess("PS1", "VIT2",
				new SSVCallerNativeImpl(new SSVMemoryZoneNativeImplE(), new SSVMemoryZoneNativeImplS()));
		assertEquals(0xF011, assertThrows(SSVLibException.class, () -> sansCarte.lireDroitsVitale("1234", "")).getCode());
		SSVDataAccess codeFaux = new SSVDataAccess("PS1", "VIT1",
				new SSVCallerNativeImpl(new SSVMemoryZoneNativeImplE(), new SSVMemoryZoneNativeImplS()));
		assertEquals(0xF003, assertThrows(SSVLibException.class, () -> codeFaux.lireCartePS("0000")).getCode());
	}
}
