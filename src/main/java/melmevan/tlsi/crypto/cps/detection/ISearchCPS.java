package melmevan.tlsi.crypto.cps.detection;

import melmevan.tlsi.crypto.cps.CarteCPS;

/**
 * Critere de recherche d'une carte CPS particuliere (la CPS du laboratoire).
 */
public interface ISearchCPS {
	/**
	 * @return true si la carte correspond a la CPS recherchee
	 */
	boolean test(CarteCPS carteCPS);

	/**
	 * @return true si une carte particuliere est recherchee
	 */
	boolean rechercherCarte();
}
