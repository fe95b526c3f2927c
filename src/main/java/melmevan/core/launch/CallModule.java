/*
 * Immutable value holding a module's name, main class and directory; ModulesIni builds it from
 * config and RunModule reads its main class and name to start the module.
 */
package melmevan.core.launch;

/**
 * Un module lancable : sa classe principale et son repertoire.
 */
public class CallModule {

	private final String name;
	private final String mainClass;
	private final String dir;

	public CallModule(String name, String mainClass, String dir) {
		this.name = name;
		this.mainClass = mainClass;
		this.dir = dir;
	}

	public String getName() {
		return name;
	}

	public String getMainClass() {
		return mainClass;
	}

	public String getDir() {
		return dir;
	}
}
