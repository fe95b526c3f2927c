/*
 * Wraps a native SSV library behind the SSVCaller interface. Native methods open a library handle,
 * run one function against input and output memory zones, and close the handle. The handle is a
 * static field shared by every instance, so constructors, init() and term() on any instance affect
 * all of them. SSV_Call calls the native function at most twice and re-opens the handle between
 * tries for some return codes. It turns the remaining codes into exceptions or into a stored
 * warning, and the dump variant wraps the same call with logging.
 */
package melmevan.SSVFunction;

import melmevan.SSVFunction.SSVDataAccess.VitaleIgnoreError;
import melmevan.SSVFunctionUtil.ErrorUtils;
import melmevan.core.Console;
import melmevan.core.property.MyProperties;
import melmevan.exception.ExceptionMelmevan;
import melmevan.exception.ExceptionSSV;
import melmevan.exception.SSVCatchException;
import melmevan.exception.SSVGalssException;
import melmevan.exception.SSVJNIException;
import melmevan.exception.SSVJNIRuntimeException;
import melmevan.exception.SSVLectVitaleCartePSException;
import melmevan.exception.SSVLibException;
import melmevan.exception.SSVParameterException;
import melmevan.lecteur.config.GalssManager;
import melmevan.util.DumpFncParam;
import melmevan.util.DumpFncWriter;
import melmevan.util.StringUtils;

import java.util.List;

public class SSVCallerNativeImpl implements SSVCaller {
	/**
	 * This returned code forces the handle to be re-opened only while a retry remains. On the last
	 * try it falls through, and since it is at most 0x8FFF it ends in SSVGalssException.
	 */
	private static final int _GALSS_SESSION_ERR = 4096;
	/**
	 * This returned code always forces the handle to be re-opened; see checkReloadSSV.
	 */
	private static final int _SSV_INTERNAL_ERR = 65535;

	static {
		// Runs once when the class is initialised, before any native method here can be called.
		LoadDLL.loadDLL();
		LoadDLL.scanClass(SSVCallerNativeImpl.class);
	}

	public static native void SSV_Call_InitLibraryPath(String sesam) throws SSVJNIException;

	// ------------------------------------------------------------------------------------
	// TEST JNI
	// ------------------------------------------------------------------------------------
	public native short SSV_ThrowJNIExceptionTest(int i) throws SSVJNIException;

	public native int SSV_Call_Mem(SSVMemoryZoneNativeImplE memEntree, SSVMemoryZoneNativeImplS memSortie, long hInst, String[] parameters)
			throws SSVJNIException;

	public native long SSV_Call_InitLib(String iniSesamPath) throws SSVJNIException;

	public native int SSV_Call_TermLib(long hInst) throws SSVJNIException;

	/**
	 * A value of -1 or 0 means closed, and both pass the hinstance <= 0 test in SSV_Call; a
	 * positive value is the handle returned by SSV_Call_InitLib.
	 */
	private static long hinstance = -1;

	public SSVCallerNativeImpl(SSVMemoryZoneNativeImplE memEntree, SSVMemoryZoneNativeImplS memSortie) {
		memZoneEntree = memEntree;
		memZoneSortie = memSortie;
		// Unless the configuration asks to keep it, each new caller releases and discards the shared
		// handle, so the next call re-initialises the library.
		if (!keepInstance()) {
			term();
			hinstance = -1;
		}
		deleteTrace();
	}

	public SSVCallerNativeImpl(SSVMemoryZoneNativeImplE memEntree, SSVMemoryZoneNativeImplS memSortie, boolean useInstance) {
		memZoneEntree = memEntree;
		memZoneSortie = memSortie;
		// Passing false releases and discards the shared handle, just as the other constructor does
		// when keepInstance() is false.
		if (!useInstance)
			term();
		// With useInstance true the current shared handle is kept as it is, whether open or not.
		hinstance = (useInstance) ? hinstance : (-1);
		if (hinstance <= 0)
			deleteTrace();
	}

	private void deleteTrace() {
	}

	ExceptionMelmevan exceptionMelmevan = null;
	private SSVMemoryZoneNativeImplE memZoneEntree;
	private SSVMemoryZoneNativeImplS memZoneSortie;

	public void setDumpWriter(DumpFncWriter dumpW) {
		dumpFncW = dumpW ;
	}

	@Override
	public long init() {

		// Closes any open handle first, so init() never leaves two handles open.
		term();

		hinstance = 0;
		String sesam = "";
		try {
			try {
				// If the configuration lookup fails, the library is opened with an empty path.
				sesam = GalssManager.getInstance().getGalssIniSesam();
			} catch (ExceptionMelmevan e) {
			}

			// If this throws, hinstance stays 0 and 0 is returned, so the next SSV_Call tries
			// init() again.
			hinstance = SSV_Call_InitLib(sesam);
		} catch (SSVJNIException e) {
			e.printStackTrace();
		}
		return hinstance;
	}

	@Override
	public void term() {
		try {
			// Only a positive handle is closed, and closing sets it to 0, so a second term() does
			// nothing.
			if (hinstance > 0) {
				SSV_Call_TermLib(hinstance);
				hinstance = 0;
			}
		} catch (SSVJNIException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int SSV_Call(String[] params, List<DumpFncParam> dumpParams, boolean mergeDump) throws ExceptionMelmevan {
		SSVDump dumpFnc = new SSVDump(memZoneEntree, memZoneSortie, mergeDump);
		dumpFnc.setFncName(params[2]);
		dumpFnc.add(dumpParams);

		// A writer set through setDumpWriter serves this one call only; otherwise a writer is
		// built around the new dump.
		if (dumpFncW == null)
			dumpFncW = new SSVDumpFncWriter(dumpFnc);

		int ret = -1;

		dumpFncW.writeLogParam();
		dumpFncW.writeLogInput();

		try {
			ret = SSV_Call(params);
		} catch (ExceptionSSV e) {
			throw e;
		} finally {
			// Output is logged, and the writer closed and dropped, even when the native call throws.
			dumpFncW.writeLogOutput();
			dumpFncW.close();
			dumpFncW = null;
		}

		return ret;
	}

	@Override
	public int SSV_Call(String[] params) throws ExceptionSSV {

		exceptionMelmevan = null;
		if (params.length < 2) {
			throw new SSVParameterException("Nombre insuffisant de paramètres - fourni : " + params.length, null);
		}

		String cmdName = params[0];
		String functionName = params[1];
		// Because of retry--, the loop body runs with retry 1 and then 0, so the native function
		// is called at most twice. Every continue below can only happen on the first pass, and on
		// the second pass the reload path throws instead.
		int retry = 2;
		try {
			while (retry-- > 0) {
				if (hinstance <= 0) {
					init();
				}

				retCode = SSV_Call_Mem(memZoneEntree, memZoneSortie, hinstance, params);
				int retSSVCode = ErrorUtils.getSSVCode(retCode);

				Console.printSSV("Code retour SSV: " + retSSVCode);

				// A zero code is still reported as CPS_ABSENTE when the ssvErr system property
				// holds a non-empty value.
				if (retSSVCode == 0 && !StringUtils.isEmpty(System.getProperty("ssvErr", ""))) {
					throw new SSVLibException(cmdName, functionName, VitaleIgnoreError.CPS_ABSENTE.getErrorCode());
				}

				// Zero and negative codes end the loop, and retCode is returned as the native call
				// gave it.
				if (retSSVCode <= 0)
					break;

				// exception de Galss
				boolean reloadSSV = checkReloadSSV(retry, retSSVCode);

				// Example: code 4096 on the first pass re-opens the handle and retries. On the
				// second pass checkReloadSSV is false, so the code reaches the 0x8FFF test and
				// throws SSVGalssException. Code 65535 re-opens on both passes and throws
				// SSVLibException after the second.
				if (reloadSSV) {
					term();
					hinstance = -1;
					if (retry == 0) {
						throw new SSVLibException(cmdName, functionName, retSSVCode);
					}
					continue;
				}

				if (retSSVCode <= 0x8FFF) {
					throw new SSVGalssException(cmdName, retSSVCode);
				}

				// exception Ressource PS //
				if (retSSVCode >= _SSV_INTERNAL_ERR)
					break;

				try {

					// Read on each pass; when it is set, the VITALE_ABSENTE and CPS_ABSENTE
					// retries for LECTVITALE below are skipped.
					boolean sessPS = MyProperties.getPropertyCNDA();

					if (SSVDataAccess.isLectVitale(cmdName)) {

						// Maps the code to a listed card error, or to DO_NOT_IGNORE when none
						// matches.
						VitaleIgnoreError err = VitaleIgnoreError.checkIgnoreVitaleError(retSSVCode);

						if (err == VitaleIgnoreError.CODEPIN_ERRONE) {
							// A wrong PIN is retried with a fresh handle only when params[10] is
							// empty; otherwise it becomes the warning below.
							if (0 < retry && SSVDataAccess.vitaleCodePorteurEmpty(params)) {
								term();
								hinstance = -1;
								continue;
							}
						} else if (0 < retry) {
							if (SSVDataAccess.cpsVitaleNomRessourceEmpty(params)) {
								if (!sessPS && err == VitaleIgnoreError.VITALE_ABSENTE && !SSVDataAccess.vitaleCodePorteurEmpty(params)) {
									// carte CPS empty avec CodePorteur renseigne
									term();
									hinstance = -1;
									continue;
								} else if ((!sessPS && retSSVCode == VitaleIgnoreError.CPS_ABSENTE.getErrorCode()) || retSSVCode == VitaleIgnoreError.CONFIG_ERRONEE.getErrorCode()) {
									if (!checkDonneesSortie()) {
										term();
										hinstance = -1;
										continue;
									}
								}
							}
						}
						// A listed card error goes to the catch below as a possible warning, while
						// an unlisted code goes on to the SSVLibException.
						if (err != VitaleIgnoreError.DO_NOT_IGNORE) {
							throw new SSVLectVitaleCartePSException(err.getMessage(), err.getErrorCode(), null);
						}
					}
					// LECTPS also gets one retry with a fresh handle for CPS_ABSENTE or
					// CONFIG_ERRONEE, but only when params[8] is empty.
					if (SSVDataAccess.isLectPS(cmdName)) {
						if (retry > 0 && SSVDataAccess.cpsVitaleNomRessourceEmpty(params)
								&& ((retSSVCode == VitaleIgnoreError.CPS_ABSENTE.getErrorCode()
										|| retSSVCode == VitaleIgnoreError.CONFIG_ERRONEE.getErrorCode()))) {
							term();
							hinstance = -1;
							continue;
						}
					}
					throw new SSVLibException(cmdName, functionName, retSSVCode);

				} catch (SSVLectVitaleCartePSException e) {
					// Without a first output zone, the card error is raised as SSVLibException
					// with the same code.
					if (!checkDonneesSortie())
						throw new SSVLibException(cmdName, functionName, retSSVCode);

					// The warning is kept for getExceptionMelmevan(), and the call returns retCode
					// as a success.
					exceptionMelmevan = e;
					Console.printSSV("WARNING : " + e.getMessage() + "code retour SSV " + ErrorUtils.formatSSVError(retSSVCode));
				}
				break;
			}
		} catch (SSVJNIRuntimeException e) {
			e.getMessage();
			e.printStackTrace();
			// JNI failures, including the runtime kind, and out-of-memory errors all leave this
			// method as SSVCatchException.
			throw new SSVCatchException("Fatal JNI Error", e);
		} catch (OutOfMemoryError e) {
			e.getMessage();
			e.printStackTrace();
			throw new SSVCatchException("SSVCaller - catched OutofMemory Exception", e);
		} catch (SSVJNIException e) {
			e.getMessage();
			e.printStackTrace();
			throw new SSVCatchException("SSVCaller - catched JNI Exception", e);
		}

		return retCode;
	}

	private boolean checkReloadSSV(int retry, int retSSVCode) {
		if (retSSVCode == _SSV_INTERNAL_ERR || (retSSVCode == _GALSS_SESSION_ERR && retry > 0))
			return true;
		return false;
	}

	private boolean checkDonneesSortie() {
		// True only when the output memory zone holds at least one zone and its first zone is not
		// null.
		if (memZoneSortie.getNbZone() > 0 && memZoneSortie.getZone(0) != null)
			return true;
		else
			return false;
	}

	@Override
	public int getLastError() {
		// Holds the raw native return code of the latest call, not the value taken from it by
		// ErrorUtils.getSSVCode. It keeps its old value when a call fails before reaching the
		// native function.
		return retCode;
	}

	@Override
	public final ExceptionMelmevan getExceptionMelmevan() {
		// Set only when a card error was turned into a warning, and cleared at the start of each
		// SSV_Call(String[]).
		return exceptionMelmevan;
	}

	@Override
	public boolean keepInstance() {
		try {
			// A configuration error is printed and counts as not keeping the instance, so the
			// first constructor then closes the shared handle.
			return GalssManager.getInstance().getModSSVIni().keepSSVInstance();
		} catch (ExceptionMelmevan e) {
			e.printStackTrace();
		}
		return false;
	}

	private int retCode = 0;
	private DumpFncWriter dumpFncW ;
}
