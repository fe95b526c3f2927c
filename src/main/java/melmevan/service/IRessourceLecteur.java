/*
 * Declares how the card-reader resources of one SSV channel are counted, described, detected and
 * looked up by reader number and logical resource. The nested enums supply the values these calls
 * take or return: the channel choice, the PC/SC detection mode, the three logical resources and
 * the transport protocol.
 */
package melmevan.service;

import melmevan.exception.ExceptionMelmevan;
import melmevan.util.param.IEnumValue;

/**
 * Ressources lecteur (lecteurs et cartes) d'une filiere : GALSS, PC/SC ou choix automatique.
 */
public interface IRessourceLecteur {

	/** Mode de detection PC/SC : par les SSV, pcsc.ini enregistre, ou GALSS force. */
	public enum DETECT_MODE {
		SSV_AUTO, MANUAL, GALSS_INI
	}

	public enum FILIERE_SSV implements IEnumValue {
		AUTO, PCSC, GALSS;

		/**
		 * The official text is the constant's own name, so PCSC yields "PCSC".
		 */
		@Override
		public String officiel() {
			return name();
		}
	}

	public enum RESSOURCE_LOGIQUE {
		LOGICIEL("Logiciel"), CPS("CPS"), VITALE("Vitale");

		/**
		 * The display name given to each constant, returned as is by getNomLogique.
		 */
		private final String nomLogique;

		private RESSOURCE_LOGIQUE(String nomLogique) {
			this.nomLogique = nomLogique;
		}

		public String getNomLogique() {
			return nomLogique;
		}
	}

	public enum RESSOURCE_PROTOCOLE {
		PCSC, PSS
	}

	int nblecteur() throws ExceptionMelmevan;

	String lecteurInfo() throws ExceptionMelmevan;

	void detectRessources(RESSOURCE_LOGIQUE... ressources) throws ExceptionMelmevan;

	void checkLecteur(int lecteur) throws ExceptionMelmevan;

	int getRessourceLecteur(int lecteur, RESSOURCE_LOGIQUE ressource) throws ExceptionMelmevan;

	String getNomRessource(int ressource, RESSOURCE_LOGIQUE ressourceLogique) throws ExceptionMelmevan;

	String getNomLecteur(int ressource, RESSOURCE_LOGIQUE ressourceLogique) throws ExceptionMelmevan;

	RESSOURCE_PROTOCOLE getRessourceProtocole(int ressource) throws ExceptionMelmevan;
}
