package melmevan.lecteur.assertion.create;

import java.util.ArrayList;

import melmevan.exception.ExceptionMelmevan;
import melmevan.exception.ParameterException;
import melmevan.tlsi.assertion.AssertionDocument;
import melmevan.tlsi.assertion.ExtractCPS;
import melmevan.tlsi.assertion.SignatureCPS;
import melmevan.tlsi.constante.ITlsiConstante;
import melmevan.util.ByteArray;
import melmevan.util.ListGroupData;

/**
 * Assertions PS d'un lecteur : l'extrait de la CPS garde et les assertions signees avec la carte.
 */
public class AssertionPSFactory {
	private ExtractCPS extractCPS;

	public synchronized ExtractCPS getExtractCPS() {
		return extractCPS;
	}

	/** Une lecture de carte en erreur (trame d'erreur dans groups) est levee avec son code et son message. */
	public synchronized ExtractCPS createExtractCPS(ListGroupData groups) throws ExceptionMelmevan {
		if (groups.getLogInfo() != null) {
			String[] f = groups.getLogInfo().writeRemoteLog().convertToString().split("\\|", 4);
			throw new ParameterException(f[3], Integer.parseInt(f[1]));
		}
		ExtractCPS e = new ExtractCPS(groups);
		if (!e.relireCPS()) {
			extractCPS = e;
		}
		return e;
	}

	public synchronized void deleteExtractCPS() {
		extractCPS = null;
	}

	/** Assertion PS signee par la CPS du lecteur nomRessourcePS, ajoutee a lstSend. */
	public void createAssertion(String action, String service, ExtractCPS e, String nomRessourcePS, String codePin,
			ArrayList<ByteArray> lstSend) throws ExceptionMelmevan {
		AssertionDocument doc = AssertionUtil.creerDocument(ITlsiConstante.ASSERTION_TYPE.CPS, service, e.getCn());
		doc.put("VersionClient", e.getContexteAssertion().getVersionClient());
		doc.put("Action", action);
		doc.put("NomPS", e.getNomPS());
		doc.put("NumIDFactCle", e.getNumIDFactCle());
		doc.put("IdStructure", e.getIdStructure());
		SignatureCPS.signer(doc, nomRessourcePS, e, codePin);
		synchronized (this) {
			extractCPS = e;
		}
		lstSend.add(AssertionUtil.retourAssertion(doc.toByteArray(), ITlsiConstante.ASSERTION_TYPE.CPS, e.getCn(),
				doc.get("TimeStamp")));
	}
}
