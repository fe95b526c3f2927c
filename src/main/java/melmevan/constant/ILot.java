package melmevan.constant;

public interface ILot {

	/**
	 * Rang d'un appel dans un formatage de lots en plusieurs appels ; un rang non nommé ici est un
	 * appel intermédiaire.
	 */
	enum RangLot {
		APPELUNIQUE, PREMIERAPPEL, DERNIERAPPEL, TERMINER
	}
}
