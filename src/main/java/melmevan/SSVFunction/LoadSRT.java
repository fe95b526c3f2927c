package melmevan.SSVFunction;

import melmevan.SRTFunction.SRTCallerNativeImpl;
import melmevan.lecteur.config.ModSSVINI;

/**
 * Chargement et liberation de la librairie SRT, sur le modele de LoadDLL.
 */
public class LoadSRT {

	/**
	 * Le module JNI [SRTJNI] est charge avant l'appel natif qui donne le chemin de la librairie [SRT].
	 */
	public static void loadSRT(ModSSVINI modssv) throws Exception {
		modssv.getSRTJNI().loading();
		SRTCallerNativeImpl.SRT_Call_InitLibraryPath(modssv.getSRT().getLibPathName());
	}

	public static void endSRT() {
		try {
			new SRTCallerNativeImpl().term();
		} catch (Throwable e) {
		}
	}
}
