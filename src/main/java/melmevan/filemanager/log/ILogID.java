package melmevan.filemanager.log;

/**
 * Identites des logs du serveur lecteur.
 */
public interface ILogID {

	LogID lecteur = new LogID("lecteur", 20, IFolder.DumpFolder.NULL);
	LogID operation = new LogID("operation", 20, IFolder.DumpFolder.NULL);
	LogID facturation = new LogID("facturation", 20, IFolder.DumpFolder.DUMP);
	LogID sts = new LogID("sts", 20, IFolder.DumpFolder.DUMP);

	/**
	 * Identite d'un log : nom du fichier, nombre de fichiers gardes a la rotation, dossier des traces.
	 */
	public static class LogID {
		private final String name;
		private final int nbFichiers;
		private final IFolder.DumpFolder dumpFolder;

		public LogID(String name, int nbFichiers, IFolder.DumpFolder dumpFolder) {
			this.name = name;
			this.nbFichiers = nbFichiers;
			this.dumpFolder = dumpFolder;
		}

		public String getName() {
			return name;
		}

		public int getNbFichiers() {
			return nbFichiers;
		}

		public IFolder.DumpFolder getDumpFolder() {
			return dumpFolder;
		}
	}
}
