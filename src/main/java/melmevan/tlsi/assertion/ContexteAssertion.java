package melmevan.tlsi.assertion;

import melmevan.tlsi.constante.ITlsiConstante;

/**
 * Le client enregistre pour une assertion : son service et sa version.
 */
public class ContexteAssertion {
	private final ITlsiConstante.TLSI_SERVICE service;
	private final String versionClient;

	public ContexteAssertion(ITlsiConstante.TLSI_SERVICE service, String versionClient) {
		this.service = service;
		this.versionClient = versionClient;
	}

	public ITlsiConstante.TLSI_SERVICE getService() {
		return service;
	}

	public String getVersionClient() {
		return versionClient;
	}
}
