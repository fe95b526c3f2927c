/*
 * Describes a native library whose version, file name and folder are bound from an INI section
 * through the annotations, and loads it with System.load from the absolute path built by
 * getLibPathName. The static helpers widen where libraries are looked up at runtime: two extend
 * java.library.path together with the search array that ClassLoader caches in its private
 * sys_paths field, while updateEnvMap and set append a folder to the Path variable by writing into
 * the JDK's private environment maps through reflection.
 */
package melmevan.lecteur.config;

import melmevan.filemanager.annotation.BindingIni;
import melmevan.filemanager.annotation.Context;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Librairie dynamique.<br>
 * Definit les parametres fondamentaux d'une librairie chargee via un fichier
 * INI.
 *
 */
@SuppressWarnings("javadoc")
public class DLL {
	private static final boolean DEBUG = false;

	public DLL() {

	}

	public DLL(String name, String version, String libName, String libPath) {
		this.name = name;
		this.version = version;
		this.libName = libName;
		this.libPath = libPath;
	}

	@Context
	String name = "";

	/**
	 * The three required keys are what getLibPathName combines; IniPath is optional and only
	 * exposed through its getter.
	 */
	@BindingIni(value = "Version", requis = true)
	String version;

	@BindingIni(value = "LibName", requis = true)
	String libName;

	@BindingIni(value = "LibPath", requis = true)
	String libPath;

	@BindingIni(value = "IniPath", requis = false)
	String iniPath;

	public String getIniPath() {
		return iniPath;
	}

	public String getVersion() {
		return version;
	}

	public String getLibName() {
		return libName;
	}

	public String getLibPath() {
		return libPath;
	}

	public String getLibPathName() throws IOException {
		String fullLibName = getLibName();

		String path = getLibPath();
		File libFile = new File(path);
		// A relative folder is resolved against the working directory and canonicalized, so
		// LibPath "lib" run from /app with LibName x.dll gives /app/lib/x.dll.
		if (!libFile.isAbsolute()) {
			path = libFile.getCanonicalFile().getAbsolutePath() + File.separator;
		} else {
			path = libFile.getAbsolutePath() + File.separator;
		}

		path += fullLibName;

		return path;
	}

	/**
	 * Permet de charger la DLL
	 * 
	 * @throws IOException
	 */
	public void loading() throws IOException, LinkageError {
		// System.load takes an absolute path, which getLibPathName provides; a missing or
		// incompatible file surfaces as UnsatisfiedLinkError, a LinkageError.
		System.load(getLibPathName());
	}

	public static void addDirToJavaLibraryPathAtRuntime(String libraryDirPath) throws Exception {
		try {
			// This enables the java.library.path to be modified at runtime
			Field field;

			field = ClassLoader.class.getDeclaredField("sys_paths");

			field.setAccessible(true);
			String[] paths = (String[]) field.get(null);
			// When the folder is already in the cached array, nothing is changed, so repeated
			// calls add it only once.
			for (int i = 0; i < paths.length; i++) {
				if (libraryDirPath.equals(paths[i])) {
					return;
				}
			}
			String[] tmp = new String[paths.length + 1];
			System.arraycopy(paths, 0, tmp, 0, paths.length);
			tmp[paths.length] = libraryDirPath;
			// The cached array and the property are extended together so that both name the same
			// folders for later loads.
			field.set(null, tmp);
			String javaLib = "java.library.path";
			System.setProperty(javaLib, System.getProperty(javaLib) + File.pathSeparator + libraryDirPath);
		} catch (IllegalAccessException e) {
			throw new IOException("Failed to get permissions to set library path to " + libraryDirPath);
		} catch (NoSuchFieldException e) {
			throw new IOException("Failed to get field handle to set library path to " + libraryDirPath);
		}
	}

	public static void updateSysPath(String libraryDirPath) throws Exception {
		try {
			String javaprev = System.getProperty("java.library.path");
			System.out.println("previous path :" + javaprev);
			String javaLib = "java.library.path";
			System.setProperty(javaLib, System.getProperty(javaLib) + File.pathSeparator + libraryDirPath);

			// Le champs sys_paths doit être réinitialisé car il conserve la valeur du
			// paramètre
			// java.library.path
			Field sysPaths = ClassLoader.class.getDeclaredField("sys_paths");
			sysPaths.setAccessible(true);
			// A null sys_paths makes ClassLoader rebuild its search array from java.library.path
			// at the next library load.
			sysPaths.set(null, null);
		} catch (IllegalAccessException e) {
			throw new IOException("Failed to get permissions to set library path to " + libraryDirPath);
		} catch (NoSuchFieldException e) {
			throw new IOException("Failed to get field handle to set library path to " + libraryDirPath);
		}

	}

	public static void updateEnvMap(String libraryDirPath) throws Exception {
		// The builder is never started; it only supplies a copy of the current environment from
		// which Path is read.
		ProcessBuilder processBuilder = new ProcessBuilder(libraryDirPath);
		Map<String, String> env = processBuilder.environment();
		String path = env.get("Path");
		Map<String, String> newenv = new HashMap<>();
		newenv.putAll(env);
		// If no Path entry exists, get returns null and the new value starts with "null;".
		newenv.put("Path", path + ";" + libraryDirPath);

		set(newenv);
	}

	/**
	 * Sets the environment variables of your choice.
	 * 
	 * @param newenv Map with environment variables to be added.
	 * 
	 * @throws Exception
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void set(Map<String, String> newenv) throws Exception {
		Class<?> processEnvironmentClass = Class.forName("java.lang.ProcessEnvironment");

		Field theEnvironmentField = processEnvironmentClass.getDeclaredField("theEnvironment");

		theEnvironmentField.setAccessible(true);
		Map<String, String> env = (Map<String, String>) theEnvironmentField.get(null);
		// The entries go into both private maps so that lookups by exact name and case-insensitive
		// lookups see the same new values.
		env.putAll(newenv);

		Field theCaseInsensitiveEnvironmentField = processEnvironmentClass.getDeclaredField("theCaseInsensitiveEnvironment");

		theCaseInsensitiveEnvironmentField.setAccessible(true);

		Map<String, String> cienv = (Map<String, String>) theCaseInsensitiveEnvironmentField.get(null);

		cienv.putAll(newenv);
	}

}
