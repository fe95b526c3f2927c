package melmevan.tlsi.ws;

/**
 * Un appel de web service TLSI, qui fournit l'ecrivain de sa trace.
 */
public interface IWsTlsi {
	IWsTrace createWsTrace(String folderData, String labo, String psResponsable, String dossier, String infoService);
}
