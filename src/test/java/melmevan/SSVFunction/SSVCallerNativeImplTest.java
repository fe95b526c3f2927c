/*
 * Runs the native caller classes: zone transfer round trips, a Vitale read parsed back into
 * groups, library error codes surfacing as SSVLibException, and JNI exceptions wrapped by the SRT
 * and STS callers. Several tests override a *_Call_Mem method in an anonymous subclass to force a
 * return code or throw, without reaching the native side. Each SSVDataAccess gets fresh input and
 * output zones, so no state is shared between cases.
 */
package melmevan.SSVFunction;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import melmevan.SRTFunction.SRTCallerNativeImpl;
import melmevan.SRTFunction.SRTResultat;
import melmevan.SRTFunction.exception.SRTCatchException;
import melmevan.SRTFunction.exception.SRTJNIException;
import melmevan.STSFunction.STSCallerNativeImpl;
import melmevan.exception.SSVLibException;
import melmevan.exception.STSCatchException;
import melmevan.exception.STSJNIException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Appels natifs par la librairie de remplacement (stubs/native), depuis la racine du depot.
 */
class SSVCallerNativeImplTest {
	static final String DOSSIER_TEST = "C:/modSSV/SSVJava/src/melmevan/SSVFunctionTest/";

	@Test
	void transfertRendLesZonesALidentique() throws Exception {
		// The output is deleted first so that a file left by an earlier run cannot pass the
		// comparison.
		Path out = Path.of(DOSSIER_TEST, "out", "donneesBinaire_S.jpg");
		Files.deleteIfExists(out);
		// SSVMemoryZoneTest.main does the transfer. The assertions then compare each input file
		// with its "_S" output byte for byte.
		SSVMemoryZoneTest.main(new String[0]);
		assertArrayEquals(Files.readAllBytes(Path.of(DOSSIER_TEST, "in", "donneesBinaire.jpg")), Files.readAllBytes(out));
		assertArrayEquals(Files.readAllBytes(Path.of(DOSSIER_TEST, "in", "donneesTexte.txt")),
				Files.readAllBytes(Path.of(DOSSIER_TEST, "out", "donneesTexte_S.txt")));
	}

	@Test
	void zonesDEntreeDetacheesPuisRattachees() {
		SSVMemoryZoneNativeImplE memE = new SSVMemoryZoneNativeImplE(3);
		// Attach, detach all, then attach again must leave one zone, with index 0 holding the new
		// bytes {4, 5}, not the first ones.
		memE.prepare(1);
		memE.attachZone(new byte[] { 1, 2, 3 });
		memE.detachAllZones();
		memE.attachZone(new byte[] { 4, 5 });
		assertEquals(1, memE.getNbZone());
		assertArrayEquals(new byte[] { 4, 5 }, memE.getZone(0));
	}

	@Test
	void lectureVitaleRendLesGroupesDesDeuxBeneficiaires() throws Exception {
		SSVMemoryZoneNativeImplS memS = new SSVMemoryZoneNativeImplS();
		SSVDataAccess acces = new SSVDataAccess("PS1", "VIT1", new SSVCallerNativeImpl(new SSVMemoryZoneNativeImplE(), memS));
		// A return of 0 is success. Output zone 0 then holds the raw group sequence, which is
		// parsed over its full length.
		assertEquals(0, acces.lireDroitsVitale("1234", "20260101"));
		byte[] raw = memS.getZone(0);
		SSVDataBlockSeq seq = new SSVDataBlockSeq();
		seq.attach(raw);
		List<SSVDataGroupReader> groupes = SSVDataGroupReader.readGroupSeq(seq, raw.length);
		// 0x68 is 104, the number SSVDataGroupWriterTest reads back for a BENE segment. Two such
		// groups are expected, and the sequence must start with group 0x65.
		assertEquals(2, groupes.stream().filter(g -> g.getNumGroup() == 0x68).count());
		assertEquals(0x65, groupes.get(0).getNumGroup());
	}

	@Test
	void carteAbsenteEtCodeFauxDonnentLErreurSSV() {
		SSVDataAccess sansCarte = new SSVDataAccess("PS1", "VIT2",
				new SSVCallerNativeImpl(new SSVMemoryZoneNativeImplE(), new SSVMemoryZoneNativeImplS()));
		// getCode carries the library's return code; the expected values are compared as given.
		assertEquals(0xF011, assertThrows(SSVLibException.class, () -> sansCarte.lireDroitsVitale("1234", "")).getCode());
		SSVDataAccess codeFaux = new SSVDataAccess("PS1", "VIT1",
				new SSVCallerNativeImpl(new SSVMemoryZoneNativeImplE(), new SSVMemoryZoneNativeImplS()));
		assertEquals(0xF003, assertThrows(SSVLibException.class, () -> codeFaux.lireCartePS("0000")).getCode());
		// code porteur vide : le code saisi au lecteur est refuse aux deux passages
		SSVDataAccess codeSaisiFaux = new SSVDataAccess("PS1", "VIT1",
				new SSVCallerNativeImpl(new SSVMemoryZoneNativeImplE(), new SSVMemoryZoneNativeImplS()) {
					@Override
					public int SSV_Call_Mem(SSVMemoryZoneNativeImplE e, SSVMemoryZoneNativeImplS s, long h, String[] p) {
						// Returning 0xF003 on every native call means the exception must surface
						// however many calls lireDroitsVitale makes.
						return 0xF003;
					}
				});
		assertEquals(0xF003, assertThrows(SSVLibException.class, () -> codeSaisiFaux.lireDroitsVitale("", "")).getCode());
	}

	@Test
	void exceptionJNIDesAppelsSRTEtSTSLevee() {
		// Both callers share this array; its content only has to reach the overridden method.
		String[] params = { "SRT", "SRT", "SRT_Traiter", "S", "S", "", "" };
		SRTCallerNativeImpl srt = new SRTCallerNativeImpl(new SSVMemoryZoneNativeImplE(), new SSVMemoryZoneNativeImplS(), new SRTResultat()) {
			@Override
			public int SRT_Call_Mem(SSVMemoryZoneNativeImplE e, SSVMemoryZoneNativeImplS s, SRTResultat r, long h, String[] p)
					throws SRTJNIException {
				// A JNI exception thrown from SRT_Call_Mem must leave SRT_Call as
				// SRTCatchException. The STS caller below must do the same with STSCatchException.
				throw new SRTJNIException("JNI");
			}
		};
		assertThrows(SRTCatchException.class, () -> srt.SRT_Call(params));
		STSCallerNativeImpl sts = new STSCallerNativeImpl(new SSVMemoryZoneNativeImplE(), new SSVMemoryZoneNativeImplS()) {
			@Override
			public int STS_Call_Mem(SSVMemoryZoneNativeImplE e, SSVMemoryZoneNativeImplS s, String[] p) throws STSJNIException {
				throw new STSJNIException("JNI");
			}
		};
		assertThrows(STSCatchException.class, () -> sts.STS_Call(params));
	}
}
