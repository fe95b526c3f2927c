/*
 * Secures an invoice through the native SSV layer, reusing the request flow of ComputeFSE. The
 * input groups are encoded with writeGroupSeqBin64, and the logical situation number is sent as a
 * single character. Unlike ComputeFSE, any ExceptionMelmevan inside the main block stops
 * processing: the output zone is read only when securiserFactures returns normally. Otherwise the
 * reply carries just the remote log entry for the error. The dump and the tooltip reset in the
 * finally block run in both cases.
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
import melmevan.communication.protocole.FieldSegment;
import melmevan.core.Console;
import melmevan.exception.AbandonException;
import melmevan.exception.ExceptionMelmevan;
import melmevan.filemanager.log.cmd.DumpCmd;
import melmevan.lecteur.config.ParamLecteur;
import melmevan.lecteur.serveur.Core;
import melmevan.service.IRessourceLecteur;
import melmevan.ui.dialog.SplashWait;
import melmevan.util.ByteArray;
import melmevan.util.ByteUtils;
import melmevan.util.SSVUtil;
import melmevan.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ComputeFSESEC extends Compute {

	
	@Override
	public FieldSegment[] getFieldSegments() {
		// Arguments 3, 4 and 5 are read by index as the logical number, the invoice number and the
		// invoice key, so this order must match them.
		return new FieldSegment[] { 
				FieldSegment.COMMAND, 
				FieldSegment.LECTEUR, 
				FieldSegment.CODEPIN, 
				FieldSegment.SITPS2, 
				FieldSegment.SITPS8, 
				FieldSegment.SITPS9  
				};
	}

	@Override
	protected int internalTraitement(ArrayList<ByteArray> lstSend) throws ExceptionMelmevan {
		List<ByteArray> l = lstReceve.subList(1, lstReceve.size());
		// This print runs before the try, so an exception thrown here skips the dump and the
		// tooltip reset.
		printGroupDataIn(new SSVUtil().conversion(l));
		DumpCmd dumpCmd = null;
		SplashWait splashWait = null;
		try {
			String op = "";
			Core.iMessage.showBallonTooltips(" Securiser Facture :" + op);
			// The dump is created inside the try after the tooltip is shown. If an earlier line
			// throws, dumpCmd stays null and nothing is dumped.
			dumpCmd = createLogDumpCmd(ServerCore.logFacturation, l);
			
			ParamLecteur p = null;
			int lecteur = getLecteur(1);
			String codePS = getCodePS(2);
			p = new ParamLecteur(lecteur, codePS);
			// A reader number of zero or less triggers the user prompt. If there is still no
			// reader, AbandonException goes to the catch below.
			if (p.getLecteur() <= 0) {
				p = this.lecteurUI(p, op, false);

				if (p.getLecteur() <= 0) {
					throw new AbandonException(op, 0);
				}

				splashWait = new SplashWait();
				splashWait.setMessage(op + "en cours");
				splashWait.open();
			}
			numlogique = getArgument(3);
			numfactps = getArgument(4);
			cleFactPS = getArgument(5);
			initMemEntree(l);
			initMemSortie();
			int retSSVCode = securiserFactures(p);
			if (Console.DEBUG) {
				Console.printSSV(Integer.toString(retSSVCode));
			}

			// Zone 0 is read only after securiserFactures returns without an exception, and a null
			// zone adds no entries.
			byte[] rawData = memS.getZone(0);
			if (rawData != null) {
				if (Console.DEBUG) {
					Console.printCommunication("raw:" + new ByteArray(rawData).convertToString());
				}
				boolean convertBin = true;
				blog = true;
				buildLst(lstSend, rawData, convertBin);
			}
		} catch (ExceptionMelmevan e) {
			
			// The error is logged locally and also sent as a remote log entry. The method still
			// returns 0, so the caller learns of the failure only through lstSend. The finally
			// block then dumps lstSend including that entry.
			ServerCore.logfile.add(e.createLogInfo());
			lstSend.add(e.createLogInfo().writeRemoteLog());
			SSVDataGroup.printFields(lstwriter);
			return 0;
			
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
		return 0;
	}

	List<SSVDataGroupWriter> lstwriter;

	SSVDataBlockSeq blockSeqIn;

	SSVMemoryZoneNativeImplE memE;

	SSVMemoryZoneNativeImplS memS;

	private byte[] initMemEntree(List<ByteArray> l) throws ExceptionMelmevan {

		blockSeqIn = new SSVDataBlockSeq();
		// The Bin64 group writer is used here, whereas ComputeFSE uses writeGroupSeq.
		lstwriter = SSVDataGroupWriter.writeGroupSeqBin64(blockSeqIn, l);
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

	private int securiserFactures(ParamLecteur p) throws ExceptionMelmevan {
		IRessourceLecteur ressourceManager = this.getRessourceManager();
		int ressourceLog_SV = ressourceManager.getRessourceLecteur(p.getLecteur(),
				IRessourceLecteur.RESSOURCE_LOGIQUE.LOGICIEL);
		int ressourceCPS = ressourceManager.getRessourceLecteur(p.getLecteur(),
				IRessourceLecteur.RESSOURCE_LOGIQUE.CPS);
		nomRessourceLecteur = ressourceManager.getNomRessource(ressourceLog_SV,
				IRessourceLecteur.RESSOURCE_LOGIQUE.LOGICIEL);
		nomRessourcePS = ressourceManager.getNomRessource(ressourceCPS, IRessourceLecteur.RESSOURCE_LOGIQUE.CPS);
		String codePS = p.getCodepin();

		// numlogique is converted to a one-character string before being passed to
		// securiserFacture.
		String cnum = convertNumLogiquePS(numlogique);

		SSVCaller jnicaller = new SSVCallerNativeImpl(memE, memS);
		boolean bDumpConfig = true;
		SSVDataAccess formaterCmd = new SSVDataAccess(nomRessourcePS, nomRessourceLecteur, jnicaller, bDumpConfig);
		return formaterCmd.securiserFacture(codePS, cnum, numfactps, cleFactPS);
	}

	/**
	 * The decimal text is parsed with Integer.parseInt, narrowed to one byte, and decoded as ISO
	 * Latin. For example, "12" becomes byte 12 and then a one-character string with character code
	 * 12. Non-numeric text throws NumberFormatException, which is not an ExceptionMelmevan.
	 */
	public static String convertNumLogiquePS(String numsit) {
		byte[] b = new byte[1];
		b[0] = ByteUtils.intToByte(Integer.parseInt(numsit));
		return StringUtils.convertIsoLatin(b);
	}

	String nomRessourceLecteur = "";
	String nomRessourcePS = "";
	String numlogique = "";
	String numfactps = "";
	String cleFactPS = "";

	byte[] rawfse = new byte[] {};
	byte[] rawdre = new byte[] {};
	String crlfse = "";
	String crldre = "";
}
