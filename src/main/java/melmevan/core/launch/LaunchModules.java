/*
 * Reads the module list from config/modules.ini under a module root, turns its entries into
 * CallModule values, and runs a module as a child Java process. getModulesIni reloads the file on
 * every call and wraps it in ModulesIni, whose getModule resolves each entry against the same
 * root. createRunModule pairs a module with its arguments, and RunModule.run blocks until that
 * child exits.
 */
package melmevan.core.launch;

import melmevan.exception.ExceptionMelmevan;
import melmevan.exception.IdentifiantInconnuException;
import melmevan.exception.OperationNonPermise;
import melmevan.filemanager.log.LogManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Modules installes sous un repertoire : config/modules.ini y donne, pour chaque module nom,
 * nom.main (classe principale) et nom.dir (repertoire, relatif au repertoire des modules).
 */
public class LaunchModules {

	static final String FICHIER = "config/modules.ini";

	private final String moduleDir;

	public LaunchModules(String moduleDir) {
		this.moduleDir = moduleDir;
	}

	public static String getCurrentFolder() {
		return System.getProperty("user.dir");
	}

	public ModulesIni getModulesIni() throws ExceptionMelmevan {
		Properties p = new Properties();
		// A missing or unreadable file is reported as OperationNonPermise, not as an empty module
		// list.
		try (InputStream in = new FileInputStream(new File(moduleDir, FICHIER))) {
			p.load(in);
		} catch (IOException e) {
			throw new OperationNonPermise(e);
		}
		return new ModulesIni(p);
	}

	public RunModule createRunModule(CallModule cm, String... args) {
		return new RunModule(cm, args);
	}

	public class ModulesIni {
		private final Properties p;

		ModulesIni(Properties p) {
			this.p = p;
		}

		public CallModule getModule(String name) throws ExceptionMelmevan {
			String main = p.getProperty(name + ".main");
			// Only name.main decides whether a module is known; name.dir is optional.
			if (main == null) {
				throw new IdentifiantInconnuException("Module inconnu : " + name, null, 1);
			}
			// A missing name.dir falls back to ".", so the module directory is the root itself;
			// root /opt/m with dir ui gives /opt/m/ui.
			return new CallModule(name, main, new File(moduleDir, p.getProperty(name + ".dir", ".")).getPath());
		}
	}

	/**
	 * Execution d'un module dans une JVM fille (meme classpath, repertoire de travail de
	 * l'appelant) ; run() attend sa fin.
	 */
	public static class RunModule implements Runnable {
		private final CallModule cm;
		private final String[] args;

		RunModule(CallModule cm, String[] args) {
			this.cm = cm;
			this.args = args;
		}

		@Override
		public void run() {
			List<String> cmd = new ArrayList<String>();
			// Uses the running JVM's own java launcher and classpath, so the child loads the same
			// classes.
			cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
			cmd.add("-cp");
			cmd.add(System.getProperty("java.class.path"));
			cmd.add(cm.getMainClass());
			cmd.addAll(Arrays.asList(args));
			try {
				// inheritIO shares this process's console with the child, and waitFor blocks the
				// calling thread until the child exits.
				int code = new ProcessBuilder(cmd).inheritIO().start().waitFor();
				LogManager.getInstance().message("Module " + cm.getName() + " termine (" + code + ")");
			} catch (IOException e) {
				LogManager.getInstance().message("Module " + cm.getName() + " non lance : " + e.getMessage());
			} catch (InterruptedException e) {
				// Restores the interrupt flag for the caller; this method does not stop the child
				// process.
				Thread.currentThread().interrupt();
			}
		}
	}
}
