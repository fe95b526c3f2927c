/*
 * HTTPS client for INS services. ouvrir builds a TLS context from the INS truststore and, when
 * given, the client KeyStore, then opens the connection with fixed timeouts. post sends the body
 * labelled as UTF-8 plain text. reponse returns the body of an HTTP 200 answer and turns any other
 * status into a FatalException carrying the code and body.
 */
package melmevan.tlsi.security.pkcs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import melmevan.exception.ExceptionMelmevan;
import melmevan.exception.FatalException;
import melmevan.ins.ini.INSIniManager;
import melmevan.net.pkcs.IPKCSHttpsClient;

/**
 * Client HTTPS : serveur verifie par le magasin de confiance INS, authentifie par le certificat
 * client PKCS#12 s'il y en a un.
 */
public class PkcsHttpsCustomClient implements IPKCSHttpsClient {
	private final KeyStore keyStore;
	private final char[] password;

	/** keyStore null : pas de certificat client. */
	public PkcsHttpsCustomClient(KeyStore keyStore, char[] password) {
		this.keyStore = keyStore;
		this.password = password;
	}

	public HttpsURLConnection ouvrir(String url) throws ExceptionMelmevan {
		try {
			KeyManagerFactory kmf = null;
			// Without a KeyStore the context gets null key managers, so no client certificate is
			// offered.
			if (keyStore != null) {
				kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(keyStore, password);
			}
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(INSIniManager.getInstance().getTruststore());
			SSLContext ctx = SSLContext.getInstance("TLS");
			// A null SecureRandom lets the default source be used. The connect timeout is 10 s and
			// the read timeout 30 s.
			ctx.init(kmf == null ? null : kmf.getKeyManagers(), tmf.getTrustManagers(), null);
			HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
			c.setSSLSocketFactory(ctx.getSocketFactory());
			c.setConnectTimeout(10000);
			c.setReadTimeout(30000);
			return c;
		} catch (ExceptionMelmevan e) {
			throw e;
		} catch (Exception e) {
			throw new FatalException("Connexion " + url, e);
		}
	}

	public static byte[] lire(HttpsURLConnection c) throws ExceptionMelmevan {
		// Status 400 and above is read from the error stream, which may be null. In that case an
		// empty array is returned, e.g. a 404 without a body gives byte[0].
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return in == null ? new byte[0] : in.readAllBytes();
		} catch (Exception e) {
			throw new FatalException("Reponse " + c.getURL(), e);
		}
	}

	@Override
	public byte[] post(String url, byte[] body) throws ExceptionMelmevan {
		HttpsURLConnection c = ouvrir(url);
		try {
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
			try (OutputStream out = c.getOutputStream()) {
				out.write(body);
			}
		} catch (Exception e) {
			throw new FatalException("Service " + url, e);
		}
		return reponse(c);
	}

	/** Le corps d'une reponse HTTP 200 ; une autre reponse est une erreur (code et corps). */
	public static byte[] reponse(HttpsURLConnection c) throws ExceptionMelmevan {
		// The body is read before the status test, so an error answer still puts its text into the
		// exception message, e.g. "HTTP 500 " followed by the body.
		byte[] corps = lire(c);
		try {
			if (c.getResponseCode() == 200) {
				return corps;
			}
			throw new FatalException("Service " + c.getURL() + " : HTTP " + c.getResponseCode() + " "
					+ new String(corps, "UTF-8"), null);
		} catch (IOException e) {
			throw new FatalException("Reponse " + c.getURL(), e);
		}
	}
}
