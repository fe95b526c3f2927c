package melmevan.tlsi.ws;

import melmevan.exception.ExceptionMelmevan;

/**
 * Trace d'un appel de web service : requete et reponse.
 */
public interface IWsTrace {
	void trace(String nom, byte[] contenu) throws ExceptionMelmevan;
}
