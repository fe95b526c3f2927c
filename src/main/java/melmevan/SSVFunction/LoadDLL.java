/*
 * Loads and releases the native modules. loadDLL reads the module configuration on its first call,
 * triggers loading of each configured JNI module, passes library paths to the SSV and STS callers
 * and loads SRT; any failure becomes an Error. scanClass forces a class to be resolved through
 * reflection, and endDLL closes SSV, SRT and the crypto library in that order, which
 * CloseDLLThread runs on its own named thread.
 */
package melmevan.SSVFunction;

import melmevan.STSFunction.STSCallerNativeImpl;
import melmevan.exception.ExceptionMelmevan;
import melmevan.filemanager.FileManager;
import melmevan.filemanager.ini.IniFile;
import melmevan.lecteur.assertion.core.AssertionIniManager;
import melmevan.lecteur.config.LoadConfig;
import melmevan.lecteur.config.ModSSVINI;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * LoadDLL
 * <UL>
 * <LI>method  loadDLL (static) ;
 * <LI>method scanClass (static) ;
 * <LI>method endDLL (static) ;
 * <LI>class CloseDLLThread.
 */
public class LoadDLL {
	/**
	 * Cached so the configuration is read once, while module loading repeats on each loadDLL call.
	 */
	static IniFile<ModSSVINI> inifile = null;

	/**
	 * loadDLL Chargement des DLL
	 */
	public static synchronized void loadDLL() {
        try {
            if (inifile == null) {
                FileManager fileMgr = FileManager.getInstance();
                fileMgr.getProgramLocation();
                inifile = new LoadConfig().getModSSVIni();
            }
            ModSSVINI modssv = inifile.getData();
            modssv.getSSVJNI().loading();
            modssv.getCOMJNI().loading();
            modssv.getSTSJNI().loading();
            modssv.getEnumSerial().loading();

            System.getProperty("sun.arch.data.model");

            SSVCallerNativeImpl.SSV_Call_InitLibraryPath(modssv.getSsv().getLibPathName());

            STSCallerNativeImpl.STS_Call_InitLibraryPath(modssv.getSTS().getLibPathName());

            // The crypto library is fetched only when the configuration keeps the SSV instance.
            if (modssv.keepSSVInstance()) {
                AssertionIniManager.getInstance().getCryptolib();
            }
            LoadSRT.loadSRT(modssv);
        } catch (java.lang.RuntimeException e) {
            throw new Error("loading DLL", e);
        } catch (Exception e) {
            throw new Error("loading DLL", e);
        }

	}

	/**
	 * Scan Class
	 * @param clazz
	 */
	public static void scanClass(Class<?> clazz) {
		for (Method m : clazz.getDeclaredMethods()) {
			if (Modifier.isNative(m.getModifiers())) {
			}
		}

		try {
			ClassLoader cl = clazz.getClassLoader();
			// resolveClass is protected in ClassLoader, so it is reached through setAccessible;
			// failures there are only printed, and only a failed method lookup becomes an Error.
			Method m = ClassLoader.class.getDeclaredMethod("resolveClass",
					new Class[] { Class.class });
			try {
				m.setAccessible(true);
				m.invoke(cl, new Object[] { clazz });
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Throwable e) {
			e.printStackTrace();
			throw new Error("Erreur JNI ", e);
		}
	}

	/**
	 * Fermetrue JNI
	 */
	public static synchronized void endDLL() {
		try {
			// A throwaway instance is built only to call term; its failures are ignored so SRT and
			// the crypto library still get closed.
			new SSVCallerNativeImpl(null, null, true).term();
		} catch (Throwable e) {
		}

		LoadSRT.endSRT();

		try {
			AssertionIniManager.getInstance().closeCryptolib();
		} catch (ExceptionMelmevan e) {
			e.printStackTrace();
		}
	}

	/**
	 * Thread de fermeture des modules
	 */
	public static class CloseDLLThread extends Thread {
		public CloseDLLThread() {
			super("Fermeture des modules carte");
		}

		@Override
		public void run() {
			endDLL();
		}
	}

}
