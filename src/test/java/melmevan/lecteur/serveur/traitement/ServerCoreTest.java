/*
 * Runs a Core server on a background thread with display turned off and checks its simple commands
 * over loopback TCP. envoyer opens one connection per request, ends the request with an empty
 * line, and collects answer lines in ISO-8859-1 until an empty line or end of stream. The tests
 * are ordered because RESTART replaces the server object and QUIT stops it for good.
 * ServerCoreINSTest reuses demarrer, envoyer and the static fields.
 */
package melmevan.lecteur.serveur.traitement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import melmevan.SSVFunction.CSVDefinitionBloc;
import melmevan.filemanager.log.info.LogInfo;
import melmevan.lecteur.serveur.Core;
import melmevan.net.server.Server;
import melmevan.util.ByteArray;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Commandes envoyees sur la socket du serveur lance comme Core.main le lance (sans affichage).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerCoreTest {

	/**
	 * Shared by every test here and by ServerCoreINSTest; RESTART changes what getServer returns,
	 * so callers fetch it again for each request.
	 */
	static Core core;
	static Thread fil;

	@BeforeAll
	static void demarrer() throws Exception {
		System.setProperty("nodisplay", "true");
		CSVDefinitionBloc.getInstance();
		core = new Core();
		fil = new Thread(() -> {
			try {
				// A failure of serve is only printed; the tests then fail when they try to
				// connect.
				core.serve(0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		fil.start();
		// serve is given 0, and envoyer reads the port back from getServer. The loop waits up to
		// 200 × 50 ms = 10 s for a server that exists and is open.
		for (int i = 0; i < 200 && (core.getServer() == null || !core.getServer().isOpen()); i++)
			Thread.sleep(50);
	}

	static List<String> envoyer(String requete) throws Exception {
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), core.getServer().getPort())) {
			// The trailing empty line ends the request, so multi-line requests embed single
			// newlines between their lines.
			s.getOutputStream().write((requete + "\n\n").getBytes(StandardCharsets.ISO_8859_1));
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
			List<String> l = new ArrayList<String>();
			// Stops at the first empty line, so the terminator is not included; a server that
			// closes without answering gives an empty list.
			for (String ligne = in.readLine(); ligne != null && !ligne.isEmpty(); ligne = in.readLine())
				l.add(ligne);
			return l;
		}
	}

	/** "Section.cle" -&gt; valeur de config/ModSSV.ini. */
	static Map<String, String> lireIni() throws Exception {
		// Keys are Section.key. Lines before any section get the prefix ".", lines with no '=' or
		// with '=' first are ignored, and a repeated key keeps its last value.
		Map<String, String> m = new HashMap<String, String>();
		String section = "";
		for (String l : Files.readAllLines(Paths.get("config/ModSSV.ini"), StandardCharsets.ISO_8859_1)) {
			l = l.trim();
			if (l.startsWith("["))
				section = l.substring(1, l.length() - 1);
			else if (l.indexOf('=') > 0)
				m.put(section + "." + l.substring(0, l.indexOf('=')).trim(), l.substring(l.indexOf('=') + 1).trim());
		}
		return m;
	}

	@Test
	@Order(1)
	void versionDuModuleEtDesSSV() throws Exception {
		Map<String, String> ini = lireIni();
		// The module version defaults to "" when absent. The SSV name is the folder holding the
		// library, so a LibPath of a/b/lib.so gives b.
		String module = ini.getOrDefault("Option.moduleVersion", "");
		String fsv = new File(ini.get("SSV.LibPath")).getParentFile().getName();
		assertEquals(List.of("VERSION|" + module, "SSVVER|" + fsv + "|" + ini.get("SSV.Version")), envoyer("VERSION"));
	}

	@Test
	@Order(2)
	void proprietesDeLaJVM() throws Exception {
		List<String> rep = envoyer("SYSPROP");
		// Core runs in this JVM, so its java.version must equal the test's own; every line must
		// carry the SYSPROP prefix.
		assertTrue(rep.contains("SYSPROP|java.version|" + System.getProperty("java.version")));
		assertTrue(rep.stream().allMatch(l -> l.startsWith("SYSPROP|")));
	}

	@Test
	@Order(3)
	void commandeInconnue() throws Exception {
		List<String> rep = envoyer("FOO|1");
		assertEquals(1, rep.size());
		// An unknown command is answered by exactly one line in remote-log form that quotes the
		// command name.
		assertTrue(LogInfo.isRemoteLog(new ByteArray(rep.get(0))));
		assertTrue(rep.get(0).contains("Commande Inconnue:\"FOO\""));
	}

	@Test
	@Order(4)
	void restartRepondEtLeServeurRedemarre() throws Exception {
		// The old server object is kept so the wait can detect its replacement. The loop gives the
		// new server up to 10 s to appear and open, then checks that the old one is closed and the
		// new one answers VERSION.
		Server ancien = core.getServer();
		assertEquals(List.of("RESTART|1"), envoyer("RESTART"));
		for (int i = 0; i < 200 && (core.getServer() == ancien || !core.getServer().isOpen()); i++)
			Thread.sleep(50);
		assertFalse(ancien.isOpen());
		assertTrue(envoyer("VERSION").get(0).startsWith("VERSION|"));
	}

	@Test
	@Order(5)
	void quitArreteLeServeur() throws Exception {
		// QUIT is acknowledged before shutdown; after up to 15 s of join, the thread must have
		// ended and the server must be closed.
		assertEquals(List.of("QUIT|1"), envoyer("QUIT"));
		fil.join(15000);
		assertFalse(fil.isAlive());
		assertFalse(core.getServer().isOpen());
	}
}
