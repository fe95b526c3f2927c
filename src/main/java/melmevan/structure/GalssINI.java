package melmevan.structure;

import melmevan.filemanager.annotation.BindingIni;
import melmevan.filemanager.annotation.BindingIni.Category;

/**
 * galss.ini (et galss_pcsc.ini) : [CONFIG] NbCanaux, les canaux [CANAL1]..[CANALn] et la
 * librairie de protocole PC/SC [PROTOCOLE1] avec la liste des canaux qu'elle gere.
 */
public class GalssINI {

	@BindingIni("CONFIG::NbCanaux")
	public int nbcanaux;

	@BindingIni(value = "CANAL", type = Category.SECTION)
	public Canal[] canal = new Canal[0];

	@BindingIni(value = "PROTOCOLE1", type = Category.SECTION)
	public Protocole1 protocolePCSC;

	public String toinfoString() {
		StringBuilder sb = new StringBuilder();
		sb.append("GALSS : ").append(nbcanaux).append(" canal(aux)\n");
		for (int i = 0; i < nbcanaux && i < canal.length; i++) {
			sb.append("Canal ").append(i + 1).append(" : ").append(canal[i]).append("\n");
		}
		if (protocolePCSC != null && protocolePCSC.listeCanaux.length > 0) {
			sb.append("PC/SC (").append(protocolePCSC.nomLib1).append(") : canaux");
			for (int c : protocolePCSC.listeCanaux) {
				sb.append(" ").append(c);
			}
			sb.append("\n");
		}
		return sb.toString();
	}

	public static class Protocole1 {
		@BindingIni("NomLib1")
		public String nomLib1 = "";

		/** Canaux (a partir de 1) geres par la librairie PC/SC. */
		@BindingIni("ListeCanaux")
		public int[] listeCanaux = new int[0];

		public boolean isProtocole1(int numCanal, Canal canal) {
			for (int c : listeCanaux) {
				if (c == numCanal) {
					return true;
				}
			}
			return false;
		}
	}
}
