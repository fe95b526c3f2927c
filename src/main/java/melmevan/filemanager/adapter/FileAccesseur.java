package melmevan.filemanager.adapter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Fichier local ; avec deux chemins, la lecture se fait sur le premier et l'ecriture sur le second.
 */
public class FileAccesseur implements Accesseur {
	private final File source;
	private final File cible;

	public FileAccesseur(String path) {
		this(path, path);
	}

	public FileAccesseur(String readPath, String writePath) {
		source = new File(readPath);
		cible = new File(writePath);
	}

	@Override
	public boolean exist() {
		return source.isFile();
	}

	@Override
	public String getName() {
		return source.getPath();
	}

	@Override
	public byte[] lire() throws IOException {
		return Files.readAllBytes(source.toPath());
	}

	@Override
	public void ecrire(byte[] contenu) throws IOException {
		Files.write(cible.toPath(), contenu);
	}

	@Override
	public String toString() {
		return getName();
	}
}
