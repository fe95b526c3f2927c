package melmevan.lecteur.serveur.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import melmevan.detection.RessourceLecteurResultat;
import melmevan.lecteur.config.GalssManager;
import melmevan.util.file.FileTool;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * "-nblec -filiere X -outfile F" sur la configuration livree (config/, option 7 active) :
 * le lecteur 1 du galss.ini livre est PSS, ses lecteurs comptent pour GALSS et aucun pour PCSC.
 */
class ConfigRessourceLecteurTest {

	private static RessourceLecteurResultat nblec(Path f, String filiere) throws Exception {
		ConfigRessourceLecteur.run(new String[] { "-nblec", "-filiere", filiere, "-outfile", f.toString() });
		RessourceLecteurResultat r = new RessourceLecteurResultat();
		assertEquals(0, r.parse(FileTool.loadText(f.toString()).get(0)));
		return r;
	}

	@Test
	void nblecOutfile(@TempDir Path dir) throws Exception {
		Path f = dir.resolve("nblec.txt");
		assertEquals(GalssManager.getInstance().nblecteur(), nblec(f, "GALSS").getNbLecteurs());
		assertEquals(0, nblec(f, "PCSC").getNbLecteurs());
	}
}
