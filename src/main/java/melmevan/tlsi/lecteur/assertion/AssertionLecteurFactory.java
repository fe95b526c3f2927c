/*
 * Produces and keeps the assertion of one service and type for one reader. creerAssertion and
 * creerAssertionSansCPS first reuse a kept Vitale assertion that is still valid. Otherwise they
 * call the IAssertionLecteur, sort the returned frames into remote-log errors and one assertion,
 * and keep that assertion through garder. garder is the only writer of resultat and mirrors it to
 * a file in the service's assertion folder. majAssertion clears it when the card is in error or
 * absent, and checkRequeteINS1 compares it with the selected insured person.
 */
package melmevan.tlsi.lecteur.assertion;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

import melmevan.exception.ExceptionMelmevan;
import melmevan.exception.OperationNonPermise;
import melmevan.exception.ParameterException;
import melmevan.filemanager.log.info.LogInfo;
import melmevan.lecteur.assertion.create.AssertionUtil;
import melmevan.lecteur.assertion.create.LecteurAssertionManager;
import melmevan.time.TimeManager;
import melmevan.tlsi.assertion.AssertionDocument;
import melmevan.tlsi.assertion.ExtractCPS;
import melmevan.tlsi.constante.ITlsiConstante;
import melmevan.util.ByteArray;
import melmevan.util.GroupData;
import melmevan.util.GroupDataUtil;
import melmevan.util.ListGroupData;

/**
 * Fabrique des assertions d'un service et d'un type pour un lecteur. Elle garde la derniere
 * assertion produite (en memoire et dans le dossier des assertions du service).
 */
public class AssertionLecteurFactory {
	public static final int CODE_SELECTION = 16020;

	private final AssertionLecteurBuilder builder;
	private final ITlsiConstante.TLSI_SERVICE service;
	private final ITlsiConstante.ASSERTION_TYPE type;
	private AssertionLecteurResultat resultat;

	AssertionLecteurFactory(AssertionLecteurBuilder builder, ITlsiConstante.TLSI_SERVICE service,
			ITlsiConstante.ASSERTION_TYPE type) {
		this.builder = builder;
		this.service = service;
		this.type = type;
	}

	public ITlsiConstante.TLSI_SERVICE getService() {
		return service;
	}

	public MajAssertionLecteur majAssertionLecteur(IAssertionLecteur lecteur) {
		return new MajAssertionLecteur(lecteur);
	}

	private File fichier() throws ExceptionMelmevan {
		AssertionLecteurBuilder.IAssertionLecteurIniProvider ini = builder.getAssertionProvider().getAssertionProvider(service);
		// Null when the provider has no settings for this service; garder then updates memory
		// only. Otherwise the file name is the string form of type plus ".txt".
		return ini == null ? null : new File(ini.getFolderAssertion(), type + ".txt");
	}

	private synchronized void garder(AssertionLecteurResultat r) throws ExceptionMelmevan {
		resultat = r;
		File f = fichier();
		try {
			// A null result deletes the file. Any other result creates the parent folder and
			// overwrites the file with the assertion bytes, so memory and disk hold the same
			// assertion. Any I/O failure becomes OperationNonPermise.
			if (f != null && r == null) {
				Files.deleteIfExists(f.toPath());
			} else if (f != null) {
				f.getParentFile().mkdirs();
				Files.write(f.toPath(), r.getAssertion().getBytes());
			}
		} catch (IOException e) {
			throw new OperationNonPermise(e);
		}
	}

	/** Mise a jour des assertions a partir d'un lecteur. */
	public class MajAssertionLecteur {
		private final IAssertionLecteur lecteur;

		MajAssertionLecteur(IAssertionLecteur lecteur) {
			this.lecteur = lecteur;
		}

		public AssertionLecteurFactory getAssertionFactory() {
			return AssertionLecteurFactory.this;
		}

		/** Les trames d'erreur vont dans lstError ; l'assertion rendue est gardee. */
		private AssertionLecteurResultat lire(ArrayList<ByteArray> ret, ArrayList<ByteArray> lstError)
				throws ExceptionMelmevan {
			AssertionLecteurResultat r = null;
			// Every remote-log frame goes to lstError wherever it appears. Among the other frames
			// only the first is parsed, so [error, A, B] gives one error and the assertion from A.
			// If no assertion is found, the previously kept one stays.
			for (ByteArray ba : ret) {
				if (LogInfo.isRemoteLog(ba)) {
					lstError.add(ba);
				} else if (r == null) {
					r = AssertionUtil.extraire(ba, type);
				}
			}
			if (r != null) {
				garder(r);
			}
			return r;
		}

		/** Assertion Vitale gardee encore valide pour la carte du lecteur, sinon null. */
		private AssertionLecteurResultat gardee() throws ExceptionMelmevan {
			AssertionLecteurResultat r = resultat;
			// Reuse applies only to VITALE assertions and never when donneesAbsenteCarte is true.
			if (type != ITlsiConstante.ASSERTION_TYPE.VITALE || r == null || lecteur.donneesAbsenteCarte()) {
				return null;
			}
			AssertionDocument doc = new AssertionDocument();
			doc.parse(r.getAssertion());
			// The timestamps are compared as strings, so the assertion stays valid strictly before
			// its "Expire" value. It must also have the same issuer as the Vitale card now in the
			// reader.
			boolean valide = TimeManager.FORMAT_DATE_HMS.currentTimeStamp().compareTo(doc.get("Expire")) < 0;
			return valide && lecteur.emetteurCarteVitale().equals(doc.extractIssuer()) ? r : null;
		}

		public AssertionLecteurResultat creerAssertion(String codePin, ExtractCPS extractCPS,
				ArrayList<ByteArray> lstError, MajAssertionLecteur majAssertionPS) throws ExceptionMelmevan {
			AssertionLecteurResultat r = gardee();
			if (r != null) {
				return r;
			}
			// The CPS type asks for a PS assertion with an empty action. Other types ask for a
			// Vitale assertion dated now, with the CN of extractCPS or "" when it is null.
			if (type == ITlsiConstante.ASSERTION_TYPE.CPS) {
				return lire(lecteur.callAssertionPS(codePin, ""), lstError);
			}
			return lire(lecteur.callAssertionVitale(codePin, TimeManager.FORMAT_DATE.currentTimeStamp(), "",
					extractCPS == null ? "" : extractCPS.getCn(), true), lstError);
		}

		/**
		 * Sans CPS, le certificat de la structure authentifie : pas d'assertion PS ; l'assertion
		 * Vitale, non signee, a la structure pour emetteur.
		 */
		public AssertionLecteurResultat creerAssertionSansCPS(String codePin, String idStructure, String modeAuth,
				ArrayList<ByteArray> lstError) throws ExceptionMelmevan {
			// Without a CPS there is no PS assertion, so the CPS type returns null without calling
			// the reader. The Vitale call passes modeAuth as the action and idStructure in place
			// of the CN.
			if (type == ITlsiConstante.ASSERTION_TYPE.CPS) {
				return null;
			}
			AssertionLecteurResultat r = gardee();
			return r != null ? r : lire(lecteur.callAssertionVitale(codePin, TimeManager.FORMAT_DATE.currentTimeStamp(), modeAuth,
					idStructure, true), lstError);
		}

		/** Une erreur de version du client arrete la commande. */
		public void checkErrorVersion(ByteArray firstError) throws ExceptionMelmevan {
			// The split keeps at most four fields, so any "|" after the third one stays inside
			// f[3]. For example, a fourth field "msg|x" with CODE_VERSION as second field throws
			// with the message "msg|x".
			String[] f = firstError.convertToString().split("\\|", 4);
			if (f.length == 4 && f[1].equals(String.valueOf(LecteurAssertionManager.CODE_VERSION))) {
				throw new ParameterException(f[3], LecteurAssertionManager.CODE_VERSION);
			}
		}

		/** L'assure choisi pour INS1 doit etre celui de l'assertion Vitale. */
		public void checkRequeteINS1(ListGroupData lstSelBene, ArrayList<ByteArray> lstError) throws ExceptionMelmevan {
			GroupData assu = GroupDataUtil.get(lstSelBene, "ASSU");
			// Nothing is checked without an ASSU group or a kept assertion. A mismatch between
			// NIRAssure and the assertion's "NirAssu" is added as an error frame rather than
			// thrown.
			if (assu == null || resultat == null) {
				return;
			}
			AssertionDocument doc = new AssertionDocument();
			doc.parse(resultat.getAssertion());
			if (!assu.getValueString("NIRAssure").equals(doc.get("NirAssu"))) {
				lstError.add(new LogInfo(CODE_SELECTION, "La selection INS1 ne correspond pas a la carte Vitale",
						LogInfo.Nature.ERREUR).writeRemoteLog());
			}
		}

		/** Carte en erreur ou absente : l'assertion gardee est supprimee. */
		public void majAssertion(String s, ArrayList<ByteArray> lstError) throws ExceptionMelmevan {
			LogInfo err = lecteur.extractErrorCarte();
			// A card error or absent card data drops the kept assertion from memory and disk. Only
			// the error case adds a frame.
			if (err != null || lecteur.donneesAbsenteCarte()) {
				garder(null);
				if (err != null) {
					lstError.add(err.writeRemoteLog());
				}
			}
		}

		/** Identifiant du PS de la session CPS ouverte. */
		public String getNameID() throws ExceptionMelmevan {
			ExtractCPS e = lecteur.getExtractCPS();
			if (e == null || !e.isSession()) {
				throw new OperationNonPermise("Session CPS fermee");
			}
			return e.getCn();
		}
	}
}
