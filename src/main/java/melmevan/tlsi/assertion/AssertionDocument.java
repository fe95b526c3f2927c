/*
 * Builds, serializes, parses and checks a key=value assertion held in an insertion-ordered map.
 * getContenu renders every line except Signature; SignatureCPS signs those bytes and verifier
 * checks them, so both see the same content as long as the fields are put in the same order.
 * toByteArray writes the Signature line last, and parse rebuilds the map from such bytes.
 */
package melmevan.tlsi.assertion;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import melmevan.exception.ExceptionMelmevan;
import melmevan.exception.OperationNonPermise;
import melmevan.exception.ParameterException;
import melmevan.util.ByteArray;

/**
 * Une assertion : lignes "Cle=Valeur" ; la derniere, "Signature=...", signe (SHA256withRSA, base64)
 * les lignes qui la precedent avec la cle du certificat de la ligne "Certificat".
 */
public class AssertionDocument {
	public static final String SIGNATURE = "Signature";
	public static final String CERTIFICAT = "Certificat";
	public static final String ALGO = "SHA256withRSA";

	private final Map<String, String> champs = new LinkedHashMap<String, String>();

	public void put(String cle, String valeur) {
		// Line breaks become spaces so a value cannot split into extra lines that parse would
		// misread; for example "a\nb" is stored as "a b", and null as "".
		champs.put(cle, valeur == null ? "" : valeur.replace('\n', ' ').replace('\r', ' '));
	}

	public String get(String cle) {
		return champs.get(cle);
	}

	/** Les octets signes : toutes les lignes sauf la signature. */
	public byte[] getContenu() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : champs.entrySet()) {
			// The signature is left out because it cannot sign itself; the Certificat line stays
			// in, so it is covered by the signature.
			if (!SIGNATURE.equals(e.getKey())) {
				sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
			}
		}
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	public ByteArray toByteArray() {
		ByteArray ba = new ByteArray(getContenu());
		if (champs.containsKey(SIGNATURE)) {
			ba.append((SIGNATURE + "=" + champs.get(SIGNATURE) + "\n").getBytes(StandardCharsets.UTF_8));
		}
		return ba;
	}

	public void parse(ByteArray data) throws ExceptionMelmevan {
		champs.clear();
		// A trailing newline adds no empty entry, but empty data or a blank line in the middle has
		// no '=' and is rejected.
		for (String ligne : new String(data.getBytes(), StandardCharsets.UTF_8).split("\n")) {
			int i = ligne.indexOf('=');
			// Also rejects an empty key such as "=x"; only the first '=' splits, so "A=b=c" gives
			// key A and value "b=c".
			if (i <= 0) {
				throw new ParameterException("Assertion illisible : " + ligne, 0);
			}
			// A repeated key keeps its first position in the map but takes the later value.
			champs.put(ligne.substring(0, i), ligne.substring(i + 1));
		}
	}

	public String extractIssuer() {
		return get("Issuer");
	}

	public X509Certificate getCertificat() throws ExceptionMelmevan {
		try {
			// A missing Certificat makes the decode fail, which is reported like an unreadable
			// certificate.
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
					new ByteArrayInputStream(Base64.getDecoder().decode(get(CERTIFICAT))));
		} catch (Exception e) {
			throw new OperationNonPermise("Assertion sans certificat lisible");
		}
	}

	/** Vrai si l'assertion est signee et que la signature correspond a son certificat. */
	public boolean verifier() throws ExceptionMelmevan {
		if (get(SIGNATURE) == null) {
			return false;
		}
		try {
			Signature s = Signature.getInstance(ALGO);
			s.initVerify(getCertificat().getPublicKey());
			s.update(getContenu());
			return s.verify(Base64.getDecoder().decode(get(SIGNATURE)));
		} catch (ExceptionMelmevan e) {
			throw e;
		} catch (Exception e) {
			return false;
		}
	}
}
