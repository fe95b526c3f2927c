/*
 * Exercises LoadConfig on the real ModSSV.ini location given by ConfigVitaleIni. The file is
 * deleted, recreated from the shipped copy, read, edited and saved, and the original bytes are
 * written back in finally. A second test calls the private copyFile through reflection to check
 * that a stream delivered in several reads is copied whole.
 */
package melmevan.lecteur.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import melmevan.exception.ExceptionMelmevan;
import melmevan.lecteur.config.vitale.ConfigVitaleIni;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

class LoadConfigTest {

	@Test
	void iniModSSVRecopieeLueModifieeEtReecrite() throws Exception {
		File ini = ConfigVitaleIni.getInstance().getModSSVIniFile("");
		// The original bytes are kept so finally can restore the file even if an assertion fails.
		byte[] origine = Files.readAllBytes(ini.toPath());
		try {
			// fichier absent : la copie livree avec le programme est recopiee puis lue
			Files.delete(ini.toPath());
			LoadConfig load = new LoadConfig();
			// With the file gone, getModSSVIni on this instance throws ExceptionMelmevan.
			assertThrows(ExceptionMelmevan.class, load::getModSSVIni);
			ModSSVINI modssv = new LoadConfig().loadModSSVIni(LoadConfig.class).getData();
			// un echec de lecture ne laisse pas en cache une configuration vide
			assertEquals(9870, load.getModSSVIni().getData().getServer().port);
			assertTrue(ini.isFile());
			assertEquals("libssvstub.so", modssv.getSSVJNI().getLibName());
			assertEquals(9870, modssv.getServer().port);
			assertEquals("/K", modssv.getGalssSetupConfig().getStopOption());
			assertTrue(modssv.isSystray());
			assertFalse(modssv.keepSSVInstance());

			load.getModSSVIni().getData().setSystray(false);
			assertTrue(load.getModSSVIni().getData().getConfigSSV().updateFiliere("PCSC"));
			// Saves systray=false and the PCSC filiere; the fresh LoadConfig instances below must
			// see both.
			load.saveModSSVIni();

			ModSSVINI relu = new LoadConfig().loadModSSVIni().getData();
			assertFalse(relu.isSystray());
			assertEquals("PCSC", relu.getConfigSSV().getFiliere());
			// After switching to PCSC, the PC/SC ini path resolves to config/pcsc.ini.
			assertEquals(new File("config", "pcsc.ini"), new LoadConfig().getPCSCIniFile());
		} finally {
			// Puts the original file back so later tests see the shipped configuration.
			Files.write(ini.toPath(), origine);
		}
	}

	/** Une ressource lue en plusieurs morceaux est recopiee en entier. */
	@Test
	void copieRessourceEntiere(@TempDir Path dir) throws Exception {
		// copyFile is private, hence getDeclaredMethod followed by setAccessible.
		Method copie = LoadConfig.class.getDeclaredMethod("copyFile", InputStream.class, File.class);
		copie.setAccessible(true);
		File dest = dir.resolve("ModSSV.ini").toFile();
		// SequenceInputStream hands out the two arrays in separate reads, so a copy that stopped
		// after one read would lose the Version line.
		copie.invoke(new LoadConfig(), new SequenceInputStream(new ByteArrayInputStream("[SSV]\n".getBytes()),
				new ByteArrayInputStream("Version=7.00\n".getBytes())), dest);
		assertEquals("[SSV]\nVersion=7.00\n", new String(Files.readAllBytes(dest.toPath())));
	}
}
