/*
 * Immutable record of one produced assertion with its CN and timestamp. AssertionLecteurFactory
 * keeps the latest one and writes its assertion bytes to the service file.
 */
package melmevan.tlsi.lecteur.assertion;

import melmevan.util.ByteArray;

/**
 * Une assertion produite : son contenu, son emetteur et son horodatage.
 */
public class AssertionLecteurResultat {
	private final ByteArray assertion;
	private final String cn;
	private final String timeStamp;

	public AssertionLecteurResultat(ByteArray assertion, String cn, String timeStamp) {
		this.assertion = assertion;
		this.cn = cn;
		this.timeStamp = timeStamp;
	}

	public ByteArray getAssertion() {
		return assertion;
	}

	public String getCn() {
		return cn;
	}

	public String getTimeStamp() {
		return timeStamp;
	}
}
