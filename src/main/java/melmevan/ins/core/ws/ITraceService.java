package melmevan.ins.core.ws;

import melmevan.exception.ExceptionMelmevan;
import melmevan.tlsi.contexte.ContexteLPSAdapter;
import melmevan.tlsi.ws.IWsTlsi;
import melmevan.tlsi.ws.IWsTrace;

/**
 * Trace des appels et complement du contexte LPS, fournis par l'appelant du client INS.
 */
public interface ITraceService {
	IWsTrace createWSTrace(IWsTlsi wsins, String infoService);

	void updateContexteLPS(ContexteLPSAdapter ctx) throws ExceptionMelmevan;
}
