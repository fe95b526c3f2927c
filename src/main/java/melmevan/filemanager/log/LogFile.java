package melmevan.filemanager.log;

import melmevan.core.Console;
import melmevan.filemanager.log.info.LogInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Fichier de log nom.log du dossier des logs ; au-dela de TAILLE_MAX il passe en nom.1.log (puis
 * nom.2.log ...), le nombre de fichiers de l'identite etant garde.
 */
public class LogFile implements ILogFile {
	static final long TAILLE_MAX = 1024 * 1024;

	private final LogManager manager;
	private final ILogID.LogID id;
	/** Dossier des logs ; null : pas d'ecriture de fichier. */
	private final File dossier;

	LogFile(LogManager manager, ILogID.LogID id, File dossier) {
		this.manager = manager;
		this.id = id;
		this.dossier = dossier;
	}

	public String getName() {
		return id.getName();
	}

	/**
	 * Ajoute l'entree au fichier et la transmet aux ecouteurs du LogManager.
	 */
	@Override
	public void add(LogInfo info) {
		ecrire(info);
		manager.notifier(info);
	}

	synchronized void ecrire(LogInfo info) {
		String ligne = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + info + System.lineSeparator();
		if (manager.isConsole()) {
			System.out.print(getName() + " " + ligne);
		}
		if (dossier == null) {
			return;
		}
		File f = new File(dossier, getName() + ".log");
		try {
			dossier.mkdirs();
			if (f.length() > TAILLE_MAX) {
				rotation(f);
			}
			try (OutputStream out = new FileOutputStream(f, true)) {
				out.write(ligne.getBytes(StandardCharsets.ISO_8859_1));
			}
		} catch (IOException e) {
			Console.printException(e);
		}
	}

	private void rotation(File f) {
		int n = Math.max(1, id.getNbFichiers() - 1);
		new File(dossier, getName() + "." + n + ".log").delete();
		for (int i = n - 1; i >= 1; i--) {
			new File(dossier, getName() + "." + i + ".log").renameTo(new File(dossier, getName() + "." + (i + 1) + ".log"));
		}
		f.renameTo(new File(dossier, getName() + ".1.log"));
	}

	/**
	 * Dossier des traces de commande de ce log ; null si elles vont dans le log lui-meme.
	 */
	public File getDumpFolder() {
		if (dossier == null || id.getDumpFolder() == IFolder.DumpFolder.NULL) {
			return null;
		}
		return new File(dossier, "dump" + File.separator + getName());
	}
}
