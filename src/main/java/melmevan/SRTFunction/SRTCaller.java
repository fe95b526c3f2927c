package melmevan.SRTFunction;

import melmevan.SRTFunction.exception.ExceptionSRT;
import melmevan.exception.ExceptionMelmevan;
import melmevan.util.DumpFncParam;

import java.util.List;

/**
 * Appel d'une fonction de la librairie SRT sur des zones memoire.
 */
public interface SRTCaller {
	long init();

	void term();

	int SRT_Call(String[] params, List<DumpFncParam> dumpParams, boolean mergeDump) throws ExceptionMelmevan;

	int SRT_Call(String[] params) throws ExceptionSRT;

	int getLastError();

	ExceptionMelmevan getExceptionMelmevan();
}
