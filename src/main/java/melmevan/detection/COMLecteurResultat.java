/*
 * Records the outcome of testing one configured serial reader: the constructor fixes the reader
 * entry, setLecteur stores the channel, and registerException marks failure, which isValid and
 * getInfo then read.
 */
package melmevan.detection;

import melmevan.exception.ExceptionMelmevan;
import melmevan.structure.LecteurCOMINI;

/**
 * Resultat du test d'un lecteur serie (COM) : lecteur configure, canal teste, erreur eventuelle.
 */
public class COMLecteurResultat {
	private final LecteurCOMINI.LecteurCOM lecteurCOM;
	private int lecteur;
	/**
	 * Null until registerException is called; a later call replaces it, and registering null makes
	 * the result valid again.
	 */
	private ExceptionMelmevan exception;

	public COMLecteurResultat(LecteurCOMINI.LecteurCOM lecteurCOM) {
		this.lecteurCOM = lecteurCOM;
	}

	public void setLecteur(int lecteur) {
		this.lecteur = lecteur;
	}

	public void registerException(ExceptionMelmevan e) {
		exception = e;
	}

	public boolean isValid() {
		return exception == null;
	}

	public ExceptionMelmevan getException() {
		return exception;
	}

	public String getInfo() {
		return "Canal " + lecteur + " - " + lecteurCOM + " : "
				+ (isValid() ? "lecteur valide" : "erreur " + exception.getMessage());
	}
}
