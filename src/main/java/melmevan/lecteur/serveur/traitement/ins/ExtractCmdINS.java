/*
 * Sorts the segments that follow an INS command into fields read later through the getters;
 * extractCmd fills them in one pass over the list. Each segment is tested in turn as a certificate
 * segment, a CPS assertion or a Vitale assertion. Otherwise, unless it is a remote log segment, it
 * is converted into groups. Order matters: groups count as Vitale card data only once a Vitale
 * assertion has appeared earlier in the list.
 */
package melmevan.lecteur.serveur.traitement.ins;

import java.util.Collections;
import java.util.List;

import melmevan.exception.ExceptionMelmevan;
import melmevan.filemanager.log.info.LogInfo;
import melmevan.ins.core.ws.client.MajCertificatINS;
import melmevan.lecteur.assertion.create.AssertionUtil;
import melmevan.tlsi.constante.ITlsiConstante;
import melmevan.tlsi.lecteur.assertion.AssertionLecteurResultat;
import melmevan.util.ByteArray;
import melmevan.util.GroupData;
import melmevan.util.ListGroupData;
import melmevan.util.SSVUtil;

/**
 * Tri des segments qui suivent une commande INS : certificat, assertions rendues, groupes de la
 * CPS (PS, SITU), groupes choisis, puis, apres l'assertion Vitale, la lecture de la carte Vitale.
 */
public class ExtractCmdINS {
	private ByteArray certSegment;
	private AssertionLecteurResultat retAssertionPS;
	private AssertionLecteurResultat retAssertionVitale;
	/**
	 * The lists are never cleared, so a second extractCmd call appends to them while the single
	 * fields are overwritten.
	 */
	private final ListGroupData lstSelBeneOuTrait = new ListGroupData();
	private final ListGroupData lstCarteVitale = new ListGroupData();
	private final ListGroupData lstCartePS = new ListGroupData();

	public void extractCmd(List<ByteArray> segments) throws ExceptionMelmevan {
		SSVUtil ssv = new SSVUtil();
		for (ByteArray seg : segments) {
			// Both extractions run for every segment before the tests; for a repeated kind of
			// segment the last one wins.
			AssertionLecteurResultat ps = AssertionUtil.extraire(seg, ITlsiConstante.ASSERTION_TYPE.CPS);
			AssertionLecteurResultat vitale = AssertionUtil.extraire(seg, ITlsiConstante.ASSERTION_TYPE.VITALE);
			if (MajCertificatINS.isCertSegment(seg)) {
				certSegment = seg;
			} else if (ps != null) {
				retAssertionPS = ps;
			} else if (vitale != null) {
				retAssertionVitale = vitale;
			} else if (!LogInfo.isRemoteLog(seg)) {
				for (GroupData gd : ssv.conversionTrace(Collections.singletonList(seg))) {
					// PS and SITU groups go to the CPS list wherever they appear; other groups go
					// to lstCarteVitale after a Vitale assertion, else to lstSelBeneOuTrait.
					if ("PS".equals(gd.getGroupName()) || "SITU".equals(gd.getGroupName())) {
						lstCartePS.add(gd);
					} else if (retAssertionVitale != null) {
						lstCarteVitale.add(gd);
					} else {
						lstSelBeneOuTrait.add(gd);
					}
				}
			}
		}
	}

	public ByteArray getCertSegment() {
		return certSegment;
	}

	public ListGroupData getLstSelBeneOuTrait() {
		return lstSelBeneOuTrait;
	}

	public AssertionLecteurResultat getRetAssertionPS() {
		return retAssertionPS;
	}

	public AssertionLecteurResultat getRetAssertionVitale() {
		return retAssertionVitale;
	}

	public ListGroupData getLstCarteVitale() {
		return lstCarteVitale;
	}

	public ListGroupData getLstCartePS() {
		return lstCartePS;
	}
}
