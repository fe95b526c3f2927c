package melmevan.structure;

import melmevan.filemanager.annotation.BindingIni;

/**
 * Section serveur d'un INI ([lecteurCarte] de l'INI ModSSV, [server]/[client] de desktop.ini) :
 * port d'ecoute.
 */
public class SectionServer {

	@BindingIni("Port")
	public int port;
}
