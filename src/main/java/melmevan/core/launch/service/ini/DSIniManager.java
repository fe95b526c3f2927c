/*
 * Reads a UI service INI file once per path and keeps its server and client sections. getInstance
 * caches one manager per file name in a static map, so later changes to the file are not seen. The
 * constructor binds the file through the INI mapper but keeps a section only if its header line
 * appears in the raw lines. Any read or parse error is ignored, and both sections then stay null.
 */
package melmevan.core.launch.service.ini;

import melmevan.exception.ExceptionMelmevan;
import melmevan.filemanager.FileManager;
import melmevan.filemanager.adapter.FileAccesseur;
import melmevan.filemanager.annotation.BindingIni;
import melmevan.filemanager.annotation.BindingIni.Category;
import melmevan.filemanager.ini.IniFile;
import melmevan.structure.SectionServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;

/**
 * INI du service UI (desktop.ini) : section [server] (ecoute du module) et [client] (connexion des
 * clients). Une section absente, ou un fichier absent, donne null.
 */
public class DSIniManager {

	private static final HashMap<String, DSIniManager> INSTANCES = new HashMap<String, DSIniManager>();

	static class DesktopIni {
		@BindingIni(value = "server", type = Category.SECTION)
		SectionServer server;
		@BindingIni(value = "client", type = Category.SECTION)
		SectionServer client;
	}

	private SectionServer server = null;
	private SectionServer client = null;

	/**
	 * Synchronized so threads asking for the same path get one shared instance.
	 */
	public static synchronized DSIniManager getInstance(String file) {
		DSIniManager m = INSTANCES.get(file);
		if (m == null) {
			m = new DSIniManager(file);
			INSTANCES.put(file, m);
		}
		return m;
	}

	private DSIniManager(String file) {
		try {
			// The raw lines, read as ISO-8859-1, tell whether each section header exists.
			List<String> lignes = Files.readAllLines(Paths.get(file), StandardCharsets.ISO_8859_1);
			IniFile<DesktopIni> ini = FileManager.getInstance().createIniFile(new FileAccesseur(file), DesktopIni.class);
			ini.readFile();
			// The match ignores case and surrounding spaces, so a line " [Server] " counts.
			if (lignes.stream().anyMatch(l -> l.trim().equalsIgnoreCase("[server]")))
				server = ini.getData().server;
			if (lignes.stream().anyMatch(l -> l.trim().equalsIgnoreCase("[client]")))
				client = ini.getData().client;
		} catch (IOException | ExceptionMelmevan e) {
			// A missing file fails before any section is set, so both getters return null.
			ExceptionMelmevan.ignore(e, "DSIniManager " + file);
		}
	}

	public SectionServer getSectionServer() {
		return server;
	}

	public SectionServer getSectionClient() {
		return client;
	}
}
