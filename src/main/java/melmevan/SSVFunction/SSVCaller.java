package melmevan.SSVFunction;

import melmevan.exception.ExceptionMelmevan;
import melmevan.exception.ExceptionSSV;
import melmevan.util.DumpFncParam;

import java.util.List;

/**
 * Appel d'une fonction de la librairie SSV sur des zones memoire.
 */
public interface SSVCaller {
	long init();

	void term();

	boolean keepInstance();

	int SSV_Call(String[] params, List<DumpFncParam> dumpParams, boolean mergeDump) throws ExceptionMelmevan;

	int SSV_Call(String[] params) throws ExceptionSSV;

	int getLastError();

	ExceptionMelmevan getExceptionMelmevan();
}
