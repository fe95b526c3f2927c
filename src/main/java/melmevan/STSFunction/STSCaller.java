package melmevan.STSFunction;

import melmevan.exception.ExceptionMelmevan;
import melmevan.exception.ExceptionSTS;
import melmevan.util.DumpFncParam;

import java.util.List;

/**
 * Appel d'une fonction de la librairie STS sur des zones memoire.
 */
public interface STSCaller {
	int STS_Call(String[] params, List<DumpFncParam> dumpParams, boolean mergeDump) throws ExceptionMelmevan;

	int STS_Call(String[] params) throws ExceptionSTS;

	int getLastError();

	ExceptionMelmevan getExceptionMelmevan();
}
