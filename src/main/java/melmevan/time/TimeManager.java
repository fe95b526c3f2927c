package melmevan.time;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import melmevan.util.SINGLETON;

/**
 * Horloge du module : la date courante et les formats de date utilisés dans les commandes et les
 * noms de fichiers.
 */
public class TimeManager implements SINGLETON {

	/** Un format de date ; ses textes ne contiennent que des chiffres et '_' (sûrs dans un chemin). */
	public static class Format {
		private final DateTimeFormatter formatter;

		Format(String pattern) {
			formatter = DateTimeFormatter.ofPattern(pattern).withZone(ZoneId.systemDefault());
		}

		public String format(Date d) {
			return formatter.format(d.toInstant());
		}

		public String currentTimeStamp() {
			return format(TimeManager.getInstance().getCurrentDate());
		}
	}

	/** Date seule (AAAAMMJJ), comme la date de consultation des cartes. */
	public static final Format FORMAT_DATE = new Format("yyyyMMdd");
	/** Date et heure-minute-seconde. */
	public static final Format FORMAT_DATE_HMS = new Format("yyyyMMdd_HHmmss");

	private static TimeManager INSTANCE = null;

	public synchronized static TimeManager getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new TimeManager();
		}
		return INSTANCE;
	}

	private TimeManager() {
	}

	public Date getCurrentDate() {
		return new Date();
	}
}
