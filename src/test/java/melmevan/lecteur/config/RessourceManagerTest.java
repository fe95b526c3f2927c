/*
 * Chooses the SSV filiere through RessourceManager from a generated galss.ini and a default
 * pcsc.ini, and provides helpers used by the other config tests. ini writes and reads an INI file,
 * and galss builds galss.ini text. reset clears the cached fields of the three singletons. filiere
 * resets, loads ModSSV.ini, sets the requested filiere, installs the galss text and a three-reader
 * PC/SC configuration, then returns the manager for the count and protocol checks.
 */
package melmevan.lecteur.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import melmevan.filemanager.FileManager;
import melmevan.filemanager.adapter.FileAccesseur;
import melmevan.filemanager.ini.IniFile;
import melmevan.service.IRessourceLecteur.FILIERE_SSV;
import melmevan.service.IRessourceLecteur.RESSOURCE_PROTOCOLE;
import melmevan.structure.GalssINI;
import melmevan.structure.LecteurPCSCIni;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Choix de la filiere : AUTO garde le GALSS quand son lecteur 1 est PSS, sinon PC/SC ; GALSS sans
 * lecteur force PSS ; PCSC ignore le GALSS.
 */
class RessourceManagerTest {
	@TempDir
	Path dir;

	/** Ecrit texte (sauf null) dans dir/nom puis le lit par IniFile. */
	static <T> IniFile<T> ini(Path dir, String nom, String texte, Class<T> c) throws Exception {
		Path f = dir.resolve(nom);
		// A null text reuses the file already at that path, which lets tests reread what a manager
		// wrote.
		if (texte != null) {
			Files.write(f, texte.getBytes(StandardCharsets.ISO_8859_1));
		}
		IniFile<T> ini = FileManager.getInstance().createIniFile(new FileAccesseur(f.toString()), c);
		ini.readFile();
		return ini;
	}

	/** galss.ini : un canal par port, de type PC/SC pour les canaux listes (a partir de 1). */
	static String galss(int[] ports, int... canauxPCSC) {
		// NbCanaux is the number of ports, with one channel per entry.
		StringBuilder sb = new StringBuilder("[CONFIG]\nNbCanaux=" + ports.length + "\n");
		for (int i = 1; i <= ports.length; i++) {
			final int n = i;
			// Channel numbers start at 1, matching the values given in canauxPCSC.
			boolean pcsc = Arrays.stream(canauxPCSC).anyMatch(c -> c == n);
			// Index holds the port; TCanal is 2 for a listed PC/SC channel and 1 otherwise. For
			// example, galss(new int[]{1,2}, 2) gives CANAL1 Index=1 TCanal=1 and CANAL2 Index=2
			// TCanal=2.
			sb.append("[CANAL" + i + "]\nIndex=" + ports[i - 1] + "\nTCanal=" + (pcsc ? 2 : 1) + "\n");
			for (int lad = 0; lad < 3; lad++) {
				// Each channel gets three LADs named LOG, PS and VIT followed by the channel
				// number, so channel 2 gets LOG2, PS2 and VIT2.
				sb.append("[CANAL" + i + ".LAD" + lad + "]\nNomLad=" + new String[] { "LOG", "PS", "VIT" }[lad] + i + "\n");
			}
		}
		// ListeCanaux joins the PC/SC channel numbers with commas and is left empty when none are
		// given.
		return sb.append("[PROTOCOLE1]\nNomLib1=PCSCW32.DLL\nListeCanaux=")
				.append(Arrays.stream(canauxPCSC).mapToObj(Integer::toString).collect(Collectors.joining(","))).append("\n")
				.toString();
	}

	@AfterEach
	void reset() {
		// Every cached field is nulled, because the singletons outlive each test and no test
		// should see configuration left by an earlier one.
		RessourceManager rm = RessourceManager.getInstance();
		rm.protocole = null;
		rm.delegate = null;
		rm.modSSVIni = null;
		GalssManager g = GalssManager.getInstance();
		g.gini = null;
		g.galssSetUpini = null;
		g.sesamini = null;
		PCSCManager p = PCSCManager.getInstance();
		p.pcscini = null;
		p.pcsciniFile = null;
		p.lecteurCPS = null;
		p.lecteurVitale = null;
		p.modeConfigure = null;
		p.cpsInfoProperties = null;
	}

	private RessourceManager filiere(FILIERE_SSV filiere, String galssIni) throws Exception {
		reset();
		RessourceManager rm = RessourceManager.getInstance();
		// ModSSV.ini is loaded fresh and only its filiere is changed, in memory.
		rm.modSSVIni = new LoadConfig().getModSSVIni().getData();
		rm.modSSVIni.getConfigSSV().updateFiliere(filiere.officiel());
		GalssManager.getInstance().gini = ini(dir, "galss.ini", galssIni, GalssINI.class);
		LecteurPCSCIni pcsc = new LecteurPCSCIni();
		// Three default PC/SC readers; this is where the counts of 3 below come from.
		pcsc.createDefault(3);
		PCSCManager.getInstance().pcscini = pcsc;
		return rm;
	}

	@Test
	void choixFiliere() throws Exception {
		// AUTO with two non-PC/SC channels keeps GALSS: 2 readers, PSS for reader 1, and none
		// counted for PCSC.
		RessourceManager rm = filiere(FILIERE_SSV.AUTO, galss(new int[] { 1, 2 }));
		assertEquals(2, rm.nblecteur());
		assertEquals(RESSOURCE_PROTOCOLE.PSS, rm.getRessourceProtocole(1));
		assertEquals(0, rm.filtreNbLecteur(FILIERE_SSV.PCSC));
		assertEquals(2, rm.filtreNbLecteur(FILIERE_SSV.GALSS));

		// Once channel 1 is PC/SC, AUTO switches to the three PC/SC readers and counts none for
		// GALSS.
		rm = filiere(FILIERE_SSV.AUTO, galss(new int[] { 1, 2 }, 1, 2));
		assertEquals(3, rm.nblecteur());
		assertEquals(RESSOURCE_PROTOCOLE.PCSC, rm.getRessourceProtocole(1));
		assertEquals(0, rm.filtreNbLecteur(FILIERE_SSV.GALSS));
		assertEquals(3, rm.filtreNbLecteur(FILIERE_SSV.PCSC));

		// GALSS with no channels reports 0 readers, yet reader 1 still answers PSS.
		rm = filiere(FILIERE_SSV.GALSS, galss(new int[0]));
		assertEquals(0, rm.nblecteur());
		assertEquals(RESSOURCE_PROTOCOLE.PSS, rm.getRessourceProtocole(1));

		// Channel 1 here is not PC/SC, yet reader 1 reports PCSC and all 3 PC/SC readers are
		// counted.
		rm = filiere(FILIERE_SSV.PCSC, galss(new int[] { 1 }));
		assertEquals(3, rm.filtreNbLecteur(FILIERE_SSV.PCSC));
		assertEquals(RESSOURCE_PROTOCOLE.PCSC, rm.getRessourceProtocole(1));
	}
}
