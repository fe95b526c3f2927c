/*
 * Wraps a native STS library call behind STSCaller, passing the input and output memory zones
 * given at construction, plus a string parameter array, to the native STS_Call_Mem. The
 * three-argument STS_Call builds a dump named from params[2] and writes parameter, input and
 * output logs around the one-argument STS_Call. That inner call runs the native function and maps
 * its raw return through ErrorUtils.getSSVCode. A positive code becomes an STSLibException, and
 * JNI or memory failures become STSCatchException. The raw code stays in retCode for getLastError,
 * and the static block loads the native library when the class is initialised.
 */
package melmevan.STSFunction;

import melmevan.SSVFunction.LoadDLL;
import melmevan.SSVFunction.SSVDump;
import melmevan.SSVFunction.SSVDumpFncWriter;
import melmevan.SSVFunction.SSVMemoryZoneNativeImplE;
import melmevan.SSVFunction.SSVMemoryZoneNativeImplS;
import melmevan.SSVFunctionUtil.ErrorUtils;
import melmevan.core.Console;
import melmevan.exception.ExceptionMelmevan;
import melmevan.exception.ExceptionSTS;
import melmevan.exception.SSVJNIRuntimeException;
import melmevan.exception.STSCatchException;
import melmevan.exception.STSJNIException;
import melmevan.exception.STSLibException;
import melmevan.util.DumpFncParam;
import melmevan.util.DumpFncWriter;

import java.util.List;

public class STSCallerNativeImpl
	implements STSCaller
{

	/**
	 * Declared native; its body comes from the library loaded by the static block.
	 */
	public static native void STS_Call_InitLibraryPath(String path) throws STSJNIException;

	/**
	 * Returns the raw native code, which STS_Call keeps as is and also maps to an STS code.
	 */
	public native int STS_Call_Mem(SSVMemoryZoneNativeImplE memoryZone,
			SSVMemoryZoneNativeImplS memoryZoneSortie,
			String params[]) throws STSJNIException;

	public STSCallerNativeImpl(SSVMemoryZoneNativeImplE memoryE, SSVMemoryZoneNativeImplS memoryS)
	{
		memZoneEntree = memoryE;
		memZoneSortie = memoryS;
	}

	ExceptionMelmevan exceptionMelmevan = null;

	private SSVMemoryZoneNativeImplE memZoneEntree;

	private SSVMemoryZoneNativeImplS memZoneSortie;

	public void setDumpWriter(DumpFncWriter dumpW)
	{
		dumpFncW = dumpW;
	}

	@Override
	public int STS_Call(String params[], List<DumpFncParam> dumpParams, boolean mergeDump) throws ExceptionMelmevan
	{

		SSVDump dumpFnc = new SSVDump(memZoneEntree, memZoneSortie, mergeDump);
		// The dump takes its name from params[2], while the inner STS_Call reads params[0] and
		// params[1], so this path needs at least three entries.
		dumpFnc.setFncName(params[2]);
		dumpFnc.add(dumpParams);
		// A writer given through setDumpWriter is used for one call; otherwise one is built from
		// this call's dump. Either is closed and dropped when the call ends.
		if (dumpFncW == null)
		{
			dumpFncW = new SSVDumpFncWriter(dumpFnc);
		}
		int ret = -1;
		// Parameter and input logs are written before the native call so they exist even when it
		// throws; the output log and close run in finally.
		dumpFncW.writeLogParam();
		dumpFncW.writeLogInput();
		try
		{
			ret = STS_Call(params);
		} catch (ExceptionSTS e)
		{
			throw e;
		} finally
		{
			dumpFncW.writeLogOutput();
			dumpFncW.close();
			dumpFncW = null;
		}
		return ret;
	}

	@Override
	public int STS_Call(String params[]) throws ExceptionSTS
	{
		// Cleared on every call so getExceptionMelmevan never reports an earlier call's exception.
		exceptionMelmevan = null;
		String cmdName = params[0];
		String functionName = params[1];

		try
		{

			retCode = STS_Call_Mem(memZoneEntree, memZoneSortie, params);
			// Only a positive mapped code counts as a failure; zero or negative passes, and the
			// raw retCode is returned, not the mapped one.
			int retSTSCode = ErrorUtils.getSSVCode(retCode);
			Console.printSTS("Code retour STS: " + retSTSCode);
			if (retSTSCode > 0)
			{
				throw new STSLibException(cmdName, functionName, retSTSCode);
			}

		} catch (SSVJNIRuntimeException e)
		{
			e.getMessage();
			e.printStackTrace();
			throw new STSCatchException("Fatal JNI Error", e);
		} catch (OutOfMemoryError e)
		{
			e.getMessage();
			e.printStackTrace();
			throw new STSCatchException("STSCaller - catched OutofMemory Exception", e);

		} catch (STSJNIException e1)
		{
			e1.getMessage();
			e1.printStackTrace();
			throw new STSCatchException("STSCaller - catched JNI Exception", e1);
		}

		return retCode;
	} 

	private boolean checkDonneesSortie()
	{
		// True only when the output zone holds at least one zone and zone 0 is non-null.
		if (memZoneSortie.getNbZone() > 0)
		{
			if (memZoneSortie.getZone(0) != null)
				return true;
		}
		return false;
	}


	@Override
	public int getLastError()
	{
		// retCode is assigned before the STSLibException check, so a failed library call is still
		// visible here; if STS_Call_Mem itself throws, the previous value remains.
		return retCode;
	}


	@Override
	public final ExceptionMelmevan getExceptionMelmevan()
	{
		return exceptionMelmevan;
	}
	private int retCode = 0;
	private DumpFncWriter dumpFncW;
	static
	{
		LoadDLL.loadDLL();
		LoadDLL.scanClass(STSCallerNativeImpl.class);
	}
}
