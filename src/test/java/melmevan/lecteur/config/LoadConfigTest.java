package melmevan.lecteur.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import melmevan.lecteur.config.vitale.ConfigVitaleIni;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;

class LoadConfigTest {

	@Test
	void iniModSSVRecopieeLueModifieeEtReecrite() throws Exception {
		File ini = ConfigVitaleIni.getInstance().getModSSVIniFile("");
		byte[] origine = Files.readAllBytes(ini.toPath());
		try {
			// fichier absent : la copie livree avec le programme est recopiee puis lue
			Files.delete(ini.toPath());
			ModSSVINI modssv = new LoadConfig().loadModSSVIni(LoadConfig.class).getData();
			assertTrue(ini.isFile());
			assertEquals("libssvstub.so", modssv.getSSVJNI().getLibName());
			assertEquals(9870, modssv.getServer().port);
			assertEquals("/K", modssv.getGalssSetupConfig().getStopOption());
			assertTrue(modssv.isSystray());
			assertFalse(modssv.keepSSVInstance());

			LoadConfig load = new LoadConfig();
			load.getModSSVIni().getData().setSystray(false);
			assertTrue(load.getModSSVIni().getData().getConfigSSV().updateFiliere("PCSC"));
			load.saveModSSVIni();

			ModSSVINI relu = new LoadConfig().loadModSSVIni().getData();
			assertFalse(relu.isSystray());
			assertEquals("PCSC", relu.getConfigSSV().getFiliere());
			assertEquals(new File("config", "pcsc.ini"), new LoadConfig().getPCSCIniFile());
		} finally {
			Files.write(ini.toPath(), origine);
		}
	}
}
