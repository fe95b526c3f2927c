/*
 * Bridges Java to a native library through JNI. The static block loads the native libraries and
 * resolves this class before any native method can run, and init and term open and close a library
 * handle held in a static field that every instance shares. The SRT_Call overload with dump
 * parameters wraps the plain SRT_Call: it logs parameters and input, opens the library when no
 * handle is held, and logs output afterwards. The plain SRT_Call hands the memory zones, result
 * holder and handle to SRT_Call_Mem, keeps the raw return code for getLastError, and turns a
 * positive converted code or a JNI or memory failure into an exception.
 */
package melmevan.SRTFunction;

import melmevan.SRTFunction.exception.ExceptionSRT;
import melmevan.SRTFunction.exception.SRTCatchException;
import melmevan.SRTFunction.exception.SRTJNIException;
import melmevan.SRTFunction.exception.SRTLibException;
import melmevan.SSVFunction.LoadDLL;
import melmevan.SSVFunction.SSVDump;
import melmevan.SSVFunction.SSVDumpFncWriter;
import melmevan.SSVFunction.SSVMemoryZoneNativeImplE;
import melmevan.SSVFunction.SSVMemoryZoneNativeImplS;
import melmevan.SSVFunctionUtil.ErrorUtils;
import melmevan.core.Console;
import melmevan.exception.ExceptionMelmevan;
import melmevan.exception.SSVJNIRuntimeException;
import melmevan.lecteur.config.GalssManager;
import melmevan.util.DumpFncParam;
import melmevan.util.DumpFncWriter;

import java.util.List;

public class SRTCallerNativeImpl implements SRTCaller {
	/**
	 * -1 before any init, 0 when no library is open or after term, positive while one is open;
	 * being static, init or term on any instance affects all of them.
	 */
	private static long hinstance = -1;

	private SSVMemoryZoneNativeImplE memZoneEntree;
	private SSVMemoryZoneNativeImplS memZoneSortie;
	/**
	 * Overwritten only when SRT_Call_Mem returns, so after a native exception getLastError still
	 * reports the previous call's code.
	 */
	private int retCode = 0;
	private DumpFncWriter dumpFncW;
	ExceptionMelmevan exceptionMelmevan = null;
	private SRTResultat resultat;

	static {
		// Runs once at class initialization; LoadDLL.loadDLL throws an Error on failure, so the
		// class cannot be used without its native libraries.
		LoadDLL.loadDLL();
		LoadDLL.scanClass(SRTCallerNativeImpl.class);
	}

	public static native void SRT_Call_InitLibraryPath(String libraryPath)
			throws SRTJNIException;

	public native int SRT_Call_Mem(SSVMemoryZoneNativeImplE memEntree,
			SSVMemoryZoneNativeImplS memSortie, SRTResultat resultat,
			long hinstance, String[] params) throws SRTJNIException;

	public native long SRT_Call_InitLib(String sesam) throws SRTJNIException;

	public native int SRT_Call_TermLib(long hinstance) throws SRTJNIException;

	public SRTCallerNativeImpl() {
	}

	/**
	 * The zones and result holder are kept as given and passed unchanged to every native call made
	 * through this instance.
	 */
	public SRTCallerNativeImpl(SSVMemoryZoneNativeImplE memEntree,
			SSVMemoryZoneNativeImplS memSortie, SRTResultat resultat) {
		this.memZoneEntree = memEntree;
		this.memZoneSortie = memSortie;
		this.resultat = resultat;
	}

	/**
	 * init
	 */
	@Override
	public long init() {

		// Releases any handle already held before opening a new one; hinstance is then set to 0,
		// so a failure below leaves it 0 and 0 is returned.
		term();

		hinstance = 0;

		String sesam = "";
		try {
			try {
				// If reading the configured value fails, the empty string is passed to
				// SRT_Call_InitLib.
				sesam = GalssManager.getInstance().getGalssIniSesam();
			} catch (ExceptionMelmevan e) {
			}
			hinstance = SRT_Call_InitLib(sesam);
		} catch (SRTJNIException e) {
			e.printStackTrace();
		}
		return hinstance;

	}

	/**
	 * term
	 */
	@Override
	public void term() {
		try {
			// Only a positive handle is released, so -1 and 0 are skipped; if SRT_Call_TermLib
			// throws, hinstance keeps its value and a later term tries again.
			if (hinstance > 0) {
				SRT_Call_TermLib(hinstance);
				hinstance = 0;
			}
		} catch (SRTJNIException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int SRT_Call(String[] params, List<DumpFncParam> dumpParams,
			boolean mergeDump) throws ExceptionMelmevan {
		SSVDump dumpFnc = new SSVDump(memZoneEntree, memZoneSortie, mergeDump);

		// params must hold at least three entries: the plain SRT_Call reads params[0] and
		// params[1] as command and function names, and params[2] names the dump.
		dumpFnc.setFncName(params[2]);

		dumpFnc.add(dumpParams);

		// Each call builds its own writer; it is closed and cleared when the call ends, even by an
		// exception.
		if (dumpFncW == null) {
			dumpFncW = new SSVDumpFncWriter(dumpFnc);
		}

		int ret = -1;
		dumpFncW.writeLogParam();

		dumpFncW.writeLogInput();

		try {
			// Opens the library lazily when no handle is held, either -1 or 0.
			if (hinstance <= 0) {
				init();
			}
			ret = SRT_Call(params);

		} catch (ExceptionSRT e) {
			throw e;
		} finally {
			// Output is logged, and the writer closed and cleared, even when the call throws.
			dumpFncW.writeLogOutput();
			dumpFncW.close();
			dumpFncW = null;
		}

		return ret;
	}

	@Override
	public int SRT_Call(String[] params) throws ExceptionSRT {

		exceptionMelmevan = null;

		String cmdName = params[0];

		String functionName = params[1];

		try {
			retCode = SRT_Call_Mem(memZoneEntree, memZoneSortie, resultat,
					hinstance, params);

			// The converted code decides success: a positive value is a library error reported
			// with the command and function names, while 0 or below passes.
			int retSRTCode = ErrorUtils.getSSVCode(retCode);
			Console.printSRT("Code retour SRT: " + retSRTCode);

			if (retSRTCode > 0) {
				throw new SRTLibException(cmdName, functionName, retSRTCode);
			}

		} catch (SSVJNIRuntimeException srtJNIRuntimeException) {
			// Each native-side failure is printed and wrapped in SRTCatchException, so callers see
			// exceptions of this package instead of JNI or memory errors.
			srtJNIRuntimeException.getMessage();
			srtJNIRuntimeException.printStackTrace();
			throw new SRTCatchException("Fatal JNI Error",
					srtJNIRuntimeException);

		} catch (OutOfMemoryError outOfMemoryError) {
			outOfMemoryError.getMessage();
			outOfMemoryError.printStackTrace();
			throw new SRTCatchException(
					"SRTCaller - catched OutofMemory Exception",
					outOfMemoryError);

		} catch (SRTJNIException srtJNIException) {
			srtJNIException.getMessage();
			srtJNIException.printStackTrace();
			throw new SRTCatchException("SRTCaller - catched JNI Exception",
					srtJNIException);
		}

		// Returns the raw native code, not the converted one checked above.
		return retCode;
	}

	@Override
	public int getLastError() {
		return retCode;
	}

	@Override
	public ExceptionMelmevan getExceptionMelmevan() {
		return exceptionMelmevan;
	}

}
