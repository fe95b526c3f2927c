/*
 * Resolves group titles or numbers to group numbers and loads each group's definition CSV from
 * ./config, caching parsed files and their row lists behind soft references so they can be
 * reclaimed under memory pressure and reread on demand. Building the title maps reads every
 * matching file through getCSV, which also fills the file cache. createGroupData joins a group's
 * rows with its title into a GroupData whose fields all start empty.
 */
package melmevan.SSVFunction;

import melmevan.exception.ExceptionMelmevan;
import melmevan.filemanager.FileManager;
import melmevan.filemanager.adapter.Accesseur;
import melmevan.filemanager.adapter.FileAccesseur;
import melmevan.filemanager.csv.CSVFile;
import melmevan.filemanager.csv.ICSVFile;
import melmevan.service.IDefinitionBlock;
import melmevan.service.ServiceManager;
import melmevan.structure.DefinitionBlocExt;
import melmevan.util.GroupData;
import melmevan.util.GroupDataUtil;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.List;

public class CSVDefinitionBloc implements IDefinitionBlock {
	private static CSVDefinitionBloc INSTANCE = null;

	/**
	 * The first call builds the single instance and, through the constructor, registers it in
	 * ServiceManager.
	 */
	public synchronized static CSVDefinitionBloc getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new CSVDefinitionBloc();
		}
		return INSTANCE;
	}

	private CSVDefinitionBloc() {
		ServiceManager.getInstance().put(IDefinitionBlock.class, this);
	}

	/**
	 * map null means not yet built or the listing failed; getBlock rebuilds it lazily.
	 */
	HashMap<String, Integer> map = null;
	HashMap<Integer, String> rmap = null;

	/**
	 * Maps each group title in ./config to its number, both ways. Files that fail to parse or read
	 * are skipped silently. With a duplicate title, the later file wins in map, while rmap keeps
	 * both numbers. When ./config cannot be listed, map stays null so the next lookup lists it
	 * again.
	 */
	public void buildMap() {
		map = new HashMap<String, Integer>();
		rmap = new HashMap<Integer, String>();
		File dir = new File("./config/");
		String names[] = dir.list(GroupDataUtil.getGroupDataFilter());
		if (names == null) {
			map = null;
			return;
		}
		for (String fileName : names) {
			try {
				int num = GroupDataUtil.getNum(fileName);
				CSVFile<DefinitionBlocExt> csv = getCSV(num);
				String s = csv.getTitre();
				map.put(s, num);
				rmap.put(num, s);
			} catch (Throwable nfe) {
			}
		}
	}

	@Override
	public int getBlock(String s) {
		// A positive numeric string is returned as is, without checking that the group exists,
		// e.g. "12" gives 12; "0", "-3" or a title goes to the map lookup, and an unknown title
		// gives 0. When the map cannot be built, even "12" gives 0.
		if (map == null) {
			buildMap();
		}
		if (map == null) {
			return 0;
		}
		try {
			int i = Integer.parseInt(s);
			if (i > 0) {
				return i;
			}
		} catch (Exception e) {
		}
		Integer i = map.get(s);
		if (i != null) {
			return i;
		}
		return 0;
	}

	/**
	 * Both caches are keyed by group number; a cleared soft reference counts as a miss.
	 */
	HashMap<Integer, SoftReference<List<DefinitionBlocExt>>> table = new HashMap<Integer, SoftReference<List<DefinitionBlocExt>>>();
	HashMap<Integer, SoftReference<CSVFile<DefinitionBlocExt>>> tablecsv = new HashMap<Integer, SoftReference<CSVFile<DefinitionBlocExt>>>();

	public List<DefinitionBlocExt> lireCSV(int numGroup) throws ExceptionMelmevan {
		Integer intGroup = numGroup;
		SoftReference<List<DefinitionBlocExt>> weak = table.get(intGroup);
		List<DefinitionBlocExt> x = null;
		if (weak != null)
			x = weak.get();
		if (x == null) {
			// On a miss the list is reread and the entry replaced; a read failure propagates and
			// nothing is cached.
			weak = new SoftReference<List<DefinitionBlocExt>>(
					x = internalLireCSV(numGroup));
			table.put(intGroup, weak);
			return weak.get();
		}
		return x;
	}

	public CSVFile<DefinitionBlocExt> getCSV(int numGroup)
			throws ExceptionMelmevan {
		Integer intGroup = numGroup;
		SoftReference<CSVFile<DefinitionBlocExt>> weak = tablecsv.get(intGroup);
		CSVFile<DefinitionBlocExt> x = null;
		if (weak != null)
			x = weak.get();
		if (x == null) {
			weak = new SoftReference<CSVFile<DefinitionBlocExt>>(
					x = internalGetCSV(numGroup));
			tablecsv.put(intGroup, weak);
			return weak.get();
		}
		return x;
	}

	/**
	 * Empties only the file and row caches; map and rmap keep their titles.
	 */
	public void flush() {
		table.clear();
		tablecsv.clear();
	}

	private CSVFile<DefinitionBlocExt> internalGetCSV(int numGroup)
			throws ExceptionMelmevan {
		String csvFileName = "./config/" + GroupDataUtil.getName(numGroup)
				+ ".csv";
		Accesseur file = new FileAccesseur(csvFileName);
		CSVFile<DefinitionBlocExt> csv = null;
		csv = FileManager.getInstance().createCSVFile(file,
				DefinitionBlocExt.class);
		csv.readFile();
		// The header kind is set after reading the file.
		csv.setEntete(ICSVFile.Entete.TITRE_DOC);
		return csv;
	}

	private List<DefinitionBlocExt> internalLireCSV(int numGroup)
			throws ExceptionMelmevan {
		// Goes through getCSV, so the row cache and file cache share one parsed file.
		CSVFile<DefinitionBlocExt> csv = getCSV(numGroup);
		return csv.getData();
	}

	public GroupData createGroupData(int numGroup) throws ExceptionMelmevan {
		// When the listing fails, buildMap leaves rmap as an empty map, so the GroupData gets a
		// null title.
		if (rmap == null) {
			buildMap();
		}
		List<DefinitionBlocExt> lst = lireCSV(numGroup);
		GroupData gd = new GroupData(numGroup, rmap.get(numGroup), lst);
		for (DefinitionBlocExt d : lst) {
			gd.set(d.getId(), "");
		}
		return gd;
	}

}
