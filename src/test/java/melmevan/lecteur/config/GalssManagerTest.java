package melmevan.lecteur.config;

import static melmevan.lecteur.config.RessourceManagerTest.galss;
import static melmevan.lecteur.config.RessourceManagerTest.ini;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import melmevan.lecteur.config.exception.GalssManagerException;
import melmevan.service.IRessourceLecteur.RESSOURCE_PROTOCOLE;
import melmevan.structure.GalssINI;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Redimensionnement des canaux de galss.ini et renommage des LAD d'apres le numero de lecteur.
 */
class GalssManagerTest {
	@TempDir
	Path dir;

	@AfterEach
	void reset() {
		new RessourceManagerTest().reset();
	}

	@Test
	void canauxEtLad() throws Exception {
		GalssManager g = GalssManager.getInstance();
		g.gini = ini(dir, "galss.ini", galss(new int[] { 7 }).replace("LOG1", "LOG12").replace("PS1", "PS"), GalssINI.class);

		// les canaux ajoutes reprennent le canal 1
		assertEquals(3, g.setNewCanalSize(RESSOURCE_PROTOCOLE.PSS, 3, true));
		assertEquals(3, g.nblecteur());
		assertEquals(7, g.getCanal(3).portCom);
		g.updateRessourcesName(3);
		assertEquals("LOG3", g.getLogicielName(3));
		assertEquals("PS3", g.getPSName(3));
		assertEquals("VIT3", g.getVitaleName(3));
		assertEquals("LOG12", g.getLogicielName(1));
		g.updateGini();
		GalssINI relu = ini(dir, "galss.ini", null, GalssINI.class).getData();
		assertEquals(3, relu.nbcanaux);
		assertEquals("PS3", relu.canal[2].findLad(1).nomLad);

		// reduction : un canal garde d'un autre protocole est remplace par un canal par defaut
		assertEquals(2, g.setNewCanalSize(RESSOURCE_PROTOCOLE.PCSC, 2, true));
		assertEquals(RESSOURCE_PROTOCOLE.PCSC, g.getCanal(2).getRessourceProtocole());
		assertEquals(2, g.getCanal(2).portCom);
		// agrandissement : les canaux ajoutes reprennent le canal 1 remplace, du protocole demande
		g.gini = ini(dir, "galss.ini", galss(new int[] { 7 }), GalssINI.class);
		g.setNewCanalSize(RESSOURCE_PROTOCOLE.PCSC, 2, true);
		assertEquals(RESSOURCE_PROTOCOLE.PCSC, g.getCanal(2).getRessourceProtocole());

		// sans bkeep seul le canal 1 est garde, les autres le copient
		g.gini = ini(dir, "galss.ini", galss(new int[] { 4, 5 }), GalssINI.class);
		g.setNewCanalSize(RESSOURCE_PROTOCOLE.PSS, 2, false);
		assertEquals(4, g.getCanal(2).portCom);

		g.gini = ini(dir, "galss.ini", galss(new int[] { 4 }).replaceAll("\\[CANAL1\\.LAD2\\]\nNomLad=VIT1\n", ""), GalssINI.class);
		assertThrows(GalssManagerException.class, () -> g.updateRessourcesName(1));
	}
}
