/*
 * Formats one invoice through the native SSV layer. internalTraitement drops the first received
 * entry and packs the remaining data groups into a single input memory zone. It then resolves the
 * reader and card resource names and calls formaterFacture, and retourFacture turns the output
 * zone into reply entries. The fields memE, memS and lstwriter carry state between these steps, so
 * initMemEntree and initMemSortie must run before formaterFactures. An error while formatting is
 * held back so that any output already produced is still sent, followed by one remote log entry
 * for the first error.
 */
package melmevan.lecteur.serveur.traitement;

import melmevan.SSVFunction.SSVCaller;
import melmevan.SSVFunction.SSVCallerNativeImpl;
import melmevan.SSVFunction.SSVDataAccess;
import melmevan.SSVFunction.SSVDataBlockSeq;
import melmevan.SSVFunction.SSVDataGroup;
import melmevan.SSVFunction.SSVDataGroupWriter;
import melmevan.SSVFunction.SSVMemoryZoneNativeImplE;
import melmevan.SSVFunction.SSVMemoryZoneNativeImplS;
import melmevan.communication.LogString;
import melmevan.communication.protocole.FieldSegment;
import melmevan.core.Console;
import melmevan.exception.AbandonException;
import melmevan.exception.ExceptionMelmevan;
import melmevan.filemanager.log.cmd.DumpCmd;
import melmevan.lecteur.config.GalssManager;
import melmevan.lecteur.config.ParamLecteur;
import melmevan.lecteur.serveur.Core;
import melmevan.service.IRessourceLecteur;
import melmevan.ui.dialog.SplashWait;
import melmevan.util.ByteArray;
import melmevan.util.SSVUtil;

import java.util.ArrayList;
import java.util.List;

public class ComputeFSE extends Compute {

	@Override
	public FieldSegment[] getFieldSegments() {
		// The order matters because arguments are read by index: 1 for the reader, 2 for the PIN
		// code, 3 and 4 for the invoice type and mode, and 5 for the version-check flag read in
		// retourFacture.
		return new FieldSegment[] { 
				FieldSegment.COMMAND, 
				FieldSegment.LECTEUR, 
				FieldSegment.CODEPIN,
				FieldSegment.TYPEFACT, 
				FieldSegment.MODESECU, 
				FieldSegment.CONTROLE_FSV 
				};
	}

	@Override
	protected int internalTraitement(ArrayList<ByteArray> lstSend) throws ExceptionMelmevan {
		// Entry 0 of lstReceve is skipped, and the rest are the data groups. subList is a view
		// backed by lstReceve, not a copy.
		List<ByteArray> l = lstReceve.subList(1, lstReceve.size());
		SplashWait splashWait = null;
		ExceptionMelmevan errFacture = null;
		DumpCmd dumpCmd = null;
		
		try {
			printGroupDataIn(new SSVUtil().conversion(l));
		
			// The dump is created before any formatting so that the finally block can record
			// lstSend even when formatting fails. It stays null if this call throws.
			dumpCmd = createLogDumpCmd(ServerCore.logFacturation, l);

			// An ExceptionMelmevan from this block is stored in errFacture, not thrown, so the
			// output step below still runs.
			try {
				String op = "";
				Core.iMessage.showBallonTooltips("FormaterFacture :" + op);
				ParamLecteur p = null;
				int lecteur = getLecteur(1);
				String codePS = getCodePS(2);
				p = new ParamLecteur(lecteur, codePS);
				// A reader number of zero or less means none was given, so the user is asked. If
				// there is still none, AbandonException is caught below like any other error. The
				// splash window is opened only on this interactive path.
				if (p.getLecteur() <= 0) {
					p = this.lecteurUI(p, op, false);

					if (p.getLecteur() <= 0) {
						throw new AbandonException(op, 0);
					}

					splashWait = new SplashWait();
					splashWait.setMessage(op + "en cours");
					splashWait.open();
				}
				factureAcreer = getArgument(3);
				modeSecurisation = getArgument(4);
				// Both zones must exist before formaterFactures, because the native caller is
				// built from memE and memS.
				initMemEntree(l);
				initMemSortie();
				int retSSVCode = formaterFactures(p);
				if (Console.DEBUG) {
					Console.printSSV(Integer.toString(retSSVCode));
				}
			} catch (ExceptionMelmevan e) {
				e.printStackTrace();
				errFacture = e;
			}

			try {
				// memS is null only if the failure came before initMemSortie, for example an
				// abandoned reader choice. Otherwise the output zone is read even after
				// formaterFacture threw, so partial results still reach the caller.
				if (this.memS != null) {
					retourFacture(lstSend);
				}
			} catch (ExceptionMelmevan e) {
				e.printStackTrace();
				// The first error wins. An output error only counts when formatting itself
				// succeeded.
				if (errFacture == null) {
					errFacture = e;
				}
			}

			// The error entry is appended after any output entries. The input fields are printed
			// to help diagnosis.
			if (errFacture != null) {
				ServerCore.logfile.add(errFacture.createLogInfo());
				lstSend.add(errFacture.createLogInfo().writeRemoteLog());
				SSVDataGroup.printFields(lstwriter);
			}

		} finally {
			if (Core.iMessage != null) {
				Core.iMessage.showBallonTooltips("");
			}
			if (splashWait != null) {
				splashWait.close();
			}
			if (dumpCmd != null)
				dumpCmd.writeDump(lstSend);
		}
		// The result is 0 whenever the method returns. Failures inside the two inner blocks reach
		// the caller only through lstSend.
		return 0;
	}

	/**
	 * Only zone 0 is read, and a null zone adds nothing. When argument 5 is "1", an SSVVER entry
	 * with the SSV version is appended after the data.
	 */
	private void retourFacture(ArrayList<ByteArray> lstSend) throws ExceptionMelmevan {
		byte[] rawData = memS.getZone(0);
		if (rawData != null) {
			if (Console.DEBUG) {
				Console.printCommunication("raw:" + new ByteArray(rawData).convertToString());
			}
			boolean convertBin = true;
			blog = true;
			buildLst(lstSend, rawData, convertBin);
			String checkSSV = getArgument(5);
			if ("1".equals(checkSSV)) {
				LogString ls = new LogString("SSVVER");
				GalssManager.getInstance().getModSSVIni().buildVersionSSV(ls);
				lstSend.add(ls.getLogginByteArray());
			}

		}
	}

	List<SSVDataGroupWriter> lstwriter;

	SSVDataBlockSeq blockSeqIn;

	/**
	 * The input zone is sized exactly to the serialized groups and holds one zone. Each request
	 * replaces it.
	 */
	SSVMemoryZoneNativeImplE memE;

	SSVMemoryZoneNativeImplS memS;

	private byte[] initMemEntree(List<ByteArray> l) throws ExceptionMelmevan {

		blockSeqIn = new SSVDataBlockSeq();
		lstwriter = SSVDataGroupWriter.writeGroupSeq(blockSeqIn, l);
		byte rawSSVData[] = blockSeqIn.writeData();
		int capE = rawSSVData.length;
		int nbZoneE = 1;
		memE = new SSVMemoryZoneNativeImplE(capE);
		memE.prepare(nbZoneE);
		memE.attachZone(rawSSVData);
		return rawSSVData;
	}

	private void initMemSortie() {
		memS = new SSVMemoryZoneNativeImplS();
	}

	/**
	 * The reader and card resource ids are turned into names stored in fields, and
	 * formaterFacture's return code is passed back unchanged. The PIN comes from p, which may have
	 * been replaced by lecteurUI.
	 */
	private int formaterFactures(ParamLecteur p) throws ExceptionMelmevan {
		IRessourceLecteur ressourceManager = this.getRessourceManager();
		int ressourceLog_SV = ressourceManager.getRessourceLecteur(p.getLecteur(),
				IRessourceLecteur.RESSOURCE_LOGIQUE.LOGICIEL);
		int ressourceCPS = ressourceManager.getRessourceLecteur(p.getLecteur(),
				IRessourceLecteur.RESSOURCE_LOGIQUE.CPS);
		nomRessourceLecteur = ressourceManager.getNomRessource(ressourceLog_SV,
				IRessourceLecteur.RESSOURCE_LOGIQUE.LOGICIEL);
		nomRessourcePS = ressourceManager.getNomRessource(ressourceCPS, IRessourceLecteur.RESSOURCE_LOGIQUE.CPS);
		String codePS = p.getCodepin();
		SSVCaller jnicaller = new SSVCallerNativeImpl(memE, memS);
		boolean bDumpConfig = true;
		SSVDataAccess formaterCmd = new SSVDataAccess(nomRessourcePS, nomRessourceLecteur, jnicaller, bDumpConfig);
		return formaterCmd.formaterFacture(codePS, factureAcreer, modeSecurisation);
	}

	String nomRessourceLecteur = "";
	String nomRessourcePS = "";
	String factureAcreer = "";
	String modeSecurisation = "";
	byte[] rawfse = new byte[] {};
	byte[] rawdre = new byte[] {};
	String crlfse = "";
	String crldre = "";
	String compleFseDesynch = "";
	String compleDREDesynch = "";
}
