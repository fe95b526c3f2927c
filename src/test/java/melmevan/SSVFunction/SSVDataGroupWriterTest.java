/*
 * Writes one BENE text segment into an SSVDataBlockSeq, reads the bytes back, and expects the same
 * group number and identical text. A letter put into a numeric field must be refused with
 * BlockStructureException. The group definitions are loaded once before any test.
 */
package melmevan.SSVFunction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import melmevan.exception.BlockStructureException;
import melmevan.util.ByteArray;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;

class SSVDataGroupWriterTest {
	/**
	 * The empty second field and the other values must survive the round trip unchanged.
	 */
	static final String BENE = "BENE|DUPONT||JEAN|12 RUE DES LILAS|75011|PARIS|00|20251231|1850775123456|42|20200101|19850715|1";

	@BeforeAll
	static void definitions() {
		// comme au demarrage du serveur : enregistre le service des definitions de groupes
		CSVDefinitionBloc.getInstance();
	}

	@Test
	void segmentBeneEcritDansLaSequencePuisReluALIdentique() throws Exception {
		SSVDataBlockSeq seq = new SSVDataBlockSeq();
		SSVDataGroupWriter.writeGroupSeq(seq, List.of(new ByteArray(BENE)));
		byte[] raw = seq.writeData();

		SSVDataBlockSeq lue = new SSVDataBlockSeq();
		lue.attach(raw);
		List<SSVDataGroupReader> groupes = SSVDataGroupReader.readGroupSeq(lue, raw.length);
		assertEquals(1, groupes.size());
		// For BENE, the definitions give group number 104.
		assertEquals(104, groupes.get(0).getNumGroup());
		ByteArray segment = new ByteArray();
		groupes.get(0).writeDataSegment(segment);
		assertEquals(BENE, segment.convertToString());
	}

	@Test
	void champNumeriqueNonValideRefuse() {
		// "|00|" occurs once in the line, so only that field changes, and the writer must reject
		// it.
		String ligne = BENE.replace("|00|", "|X0|");
		assertThrows(BlockStructureException.class,
				() -> SSVDataGroupWriter.writeGroupSeq(new SSVDataBlockSeq(), List.of(new ByteArray(ligne))));
	}
}
