package melmevan.util;

import java.io.FilenameFilter;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Fichiers de définition des groupes SSV : ./config/Groupe&lt;numéro&gt;.csv.
 */
public class GroupDataUtil {
	private static final String PREFIX = "Groupe";
	private static final Pattern NOM = Pattern.compile(PREFIX + "\\d+\\.csv");

	private GroupDataUtil() {
	}

	public static FilenameFilter getGroupDataFilter() {
		return (dir, name) -> NOM.matcher(name).matches();
	}

	/** Numéro du groupe d'un nom de fichier accepté par le filtre (NumberFormatException sinon). */
	public static int getNum(String fileName) {
		return Integer.parseInt(fileName.substring(PREFIX.length(), fileName.length() - ".csv".length()));
	}

	public static String getName(int numGroup) {
		return PREFIX + numGroup;
	}

	/** Le premier groupe de ce nom, ou null. */
	public static GroupData get(List<GroupData> groups, String groupName) {
		for (GroupData gd : groups) {
			if (groupName.equals(gd.getGroupName())) {
				return gd;
			}
		}
		return null;
	}
}
