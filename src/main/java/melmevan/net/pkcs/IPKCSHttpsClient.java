package melmevan.net.pkcs;

import melmevan.exception.ExceptionMelmevan;

/**
 * Client HTTPS (certificat client PKCS#12 eventuel).
 */
public interface IPKCSHttpsClient {
	/** POST de body sur url ; rend le corps de la reponse. */
	byte[] post(String url, byte[] body) throws ExceptionMelmevan;
}
