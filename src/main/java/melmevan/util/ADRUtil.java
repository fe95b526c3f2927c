package melmevan.util;

import melmevan.exception.ExceptionMelmevan;
import melmevan.exception.OperationNonPermise;

/**
 * Bénéficiaires d'une lecture de carte Vitale convertie : les groupes avant le premier BENE sont
 * communs, chaque BENE ouvre le bloc d'un bénéficiaire jusqu'au BENE suivant.
 */
public class ADRUtil {
	public static final String BENE = "BENE";

	private ADRUtil() {
	}

	public static int countBene(ListGroupData cardGroups) {
		int n = 0;
		for (GroupData gd : cardGroups) {
			if (BENE.equals(gd.getGroupName())) {
				n++;
			}
		}
		return n;
	}

	/** Les groupes communs puis le bloc du n-ième bénéficiaire (n à partir de 1). */
	public static ListGroupData selectBene(ListGroupData cardGroups, int n) throws ExceptionMelmevan {
		if (n < 1 || n > countBene(cardGroups)) {
			throw new OperationNonPermise("Bénéficiaire " + n + " absent de la carte");
		}
		ListGroupData lst = new ListGroupData();
		int bene = 0;
		for (GroupData gd : cardGroups) {
			if (BENE.equals(gd.getGroupName())) {
				bene++;
			}
			if (bene == 0 || bene == n) {
				lst.add(gd);
			}
		}
		return lst;
	}
}
