/*
 * Read-only dialog that shows the ini file given by setIni. The content is the file name taken
 * from the ini's accessor, a blank line, then the file text decoded as ISO-8859-1. setIni has to
 * be called before the content is built.
 */
package melmevan.lecteur.serveur.ui;

import melmevan.filemanager.ini.IniFile;
import melmevan.ui.dialog.TexteDialog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.eclipse.swt.widgets.Shell;

/**
 * Affiche le contenu d'un fichier ini de configuration (lecture seule).
 */
public class ShowConfig<T> extends TexteDialog {

	private IniFile<T> ini;

	public ShowConfig(Shell parent, int style) {
		this(parent, style, "Configuration");
	}

	public ShowConfig(Shell parent, int style, String title) {
		super(parent, style, title);
	}

	public void setIni(IniFile<T> ini) {
		this.ini = ini;
	}

	@Override
	protected String contenu() {
		String name = ini.getAccesseur().getName();
		try {
			return name + "\n\n" + new String(Files.readAllBytes(Paths.get(name)), StandardCharsets.ISO_8859_1);
		} catch (IOException e) {
			// An unreadable file shows its name with the I/O error message instead of raising.
			return name + "\n\nFichier illisible : " + e.getMessage();
		}
	}
}
