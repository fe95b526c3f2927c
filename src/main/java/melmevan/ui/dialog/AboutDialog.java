package melmevan.ui.dialog;

import melmevan.filemanager.log.info.LogInfo;
import melmevan.util.ByteArray;

import java.util.ArrayList;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;

/**
 * Fenêtre "A propos" : le nom de l'application, les versions envoyées par le module lecteur en
 * réponse à APROPOS, puis celles des réglages A propos.
 */
public class AboutDialog extends TexteDialog {

	/** The "A propos" settings: keys read under a prefix of the UI settings. */
	public static class AProposProperties {
		private final Properties prop;

		private final String prefix;

		public AProposProperties(Properties prop, String prefix) {
			this.prop = prop;
			this.prefix = prefix;
		}

		public String getAProposProp(String key, String defaultValue) {
			return prop.getProperty(prefix + key, defaultValue);
		}
	}

	private final StringBuilder lignes = new StringBuilder();

	public AboutDialog(Shell parent, String application) {
		super(parent, SWT.NONE, "A propos");
		lignes.append(application).append("\n\n");
	}

	/** One line per reply frame "NAME|value|..."; an error frame gives its message. */
	public void receve(ArrayList<ByteArray> reponse) {
		for (ByteArray bt : reponse) {
			if (LogInfo.isRemoteLog(bt)) {
				LogInfo li = LogInfo.remoteLog(bt);
				lignes.append(li == null ? bt.convertToString() : li.writeDisplayMessage()).append('\n');
				continue;
			}
			ByteArray[] champs = bt.split((byte) '|');
			lignes.append(champs[0].convertToString()).append(" :");
			for (int i = 1; i < champs.length; i++) {
				lignes.append(' ').append(champs[i].convertToString());
			}
			lignes.append('\n');
		}
	}

	/** Adds the version and editor lines of the settings, when they are given. */
	public void updateVersion(AProposProperties properties) {
		for (String key : new String[] { "version", "editeur" }) {
			String v = properties.getAProposProp(key, "");
			if (!v.isEmpty()) {
				lignes.append(key).append(" : ").append(v).append('\n');
			}
		}
	}

	@Override
	protected String contenu() {
		return lignes.toString();
	}
}
