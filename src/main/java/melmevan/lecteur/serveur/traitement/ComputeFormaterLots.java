/*
 * Formats invoice batches across a sequence of calls, with the rank argument saying where each
 * call sits. A first call initializes the native library, a last or terminate call releases it,
 * and calls in between run with useinst set to true. A request with no data groups only runs
 * termLib and replies with TERMLIB|1 or TERMLIB|0. Otherwise the input zone is built, formaterLot
 * runs, the library is terminated when the rank calls for it, and reconstituerSortie joins the
 * output zones before they are turned into reply entries.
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
import melmevan.constant.ILot;
import melmevan.core.Console;
import melmevan.exception.AbandonException;
import melmevan.exception.ExceptionMelmevan;
import melmevan.lecteur.config.GalssManager;
import melmevan.lecteur.config.ParamLecteur;
import melmevan.lecteur.serveur.Core;
import melmevan.service.IRessourceLecteur;
import melmevan.ui.dialog.SplashWait;
import melmevan.util.ByteArray;
import melmevan.util.ByteUtils;
import melmevan.util.EnumUtil;
import melmevan.util.SSVUtil;
import melmevan.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ComputeFormaterLots extends Compute{

	@Override
	public FieldSegment[] getFieldSegments() {
		return new FieldSegment[] { 
				FieldSegment.COMMAND,
				FieldSegment.LECTEUR,
				FieldSegment.CODEPIN, 
				FieldSegment.RANG_LOT, 
				FieldSegment.DRE_NON_SECURISE,
				FieldSegment.CONTROLE_FSV 
				};
	}

	@Override
	protected  int internalTraitement(ArrayList<ByteArray> lstSend) throws ExceptionMelmevan {
		List<ByteArray> l = lstReceve.subList(1, lstReceve.size());
		printGroupDataIn(new SSVUtil().conversion(l));
		// The rank and the DRE flag are read before the emptiness check because the
		// termination-only path still needs the rank.
		String rangLot = getArgument(3);
		dreNonSecurise = "1".equals(getArgument(4));
		// An empty list means the request carried only the command. The reply is TERMLIB|1 if term
		// was called, and TERMLIB|0 for any other rank or when keepInstance is true.
		if(l.isEmpty())
		{
			boolean terminer = termLib(rangLot);
			lstSend.add(new ByteArray("TERMLIB|"+(terminer ?"1":"0")));
			return 0;
		}
		
		SplashWait splashWait=null;
		try
		{
		String op="";
		Core.iMessage.showBallonTooltips("Formater Lots :"+op);
		
		System.out.println("");
		ParamLecteur p = null;
		int lecteur = getLecteur(1);
		String codePS = getCodePS(2);
		p = new ParamLecteur(lecteur, codePS);
		// A reader number of zero or less asks the user to choose. If there is still no reader,
		// AbandonException goes to the catch, which also calls termLib.
		if (p.getLecteur() <= 0) {
			p = this.lecteurUI(p, op, false);

			if (p.getLecteur() <= 0) {
				throw new AbandonException(op, 0);
			}
			
			splashWait=new SplashWait();
			splashWait.setMessage(op+"en cours");
			splashWait.open();
		}
		// initLib
			initLib(rangLot);
		// init memEntrée
			initMemEntree(l);
		// init memSortie
			initMemSortie();

		// termLib runs right after formatting for every rank. If formaterLots throws, this line is
		// skipped and the catch calls termLib instead.
		int retSSVCode = formaterLots(p, rangLot);
		// term lib
			termLib(rangLot);
		if (Console.DEBUG) {
			Console.printSSV(Integer.toString(retSSVCode));
		}
		// The output may span several zones. reconstituerSortie returns null when zone 0 is empty,
		// and then no entries are added.
		byte[] rawData = reconstituerSortie();
		if (rawData != null) {
			if (Console.DEBUG) {
				Console.printCommunication("raw:" + new ByteArray(rawData).convertToString());
			}
			boolean convertBin = true;
			blog = true;
			buildLst(lstSend, rawData, convertBin);
			String checkSSV = getArgument(5);
			if("1".equals(checkSSV))
			{
				LogString ls = new LogString("SSVVER");
				GalssManager.getInstance().getModSSVIni().buildVersionSSV(ls);
				lstSend.add(ls.getLogginByteArray());
			}
			
		}
		}
		catch (ExceptionMelmevan e) {
			
			ServerCore.logfile.add(e.createLogInfo());
			
			lstSend.add(e.createLogInfo().writeRemoteLog());
			SSVDataGroup.printFields(lstwriter);
			// termLib runs in the catch so that a failed last call still lets the native library
			// be terminated.
			termLib(rangLot);
			return 0;
			
		} finally {
			if (Core.iMessage != null) {
				Core.iMessage.showBallonTooltips("");
			}
			if(splashWait!=null)
			{
				splashWait.close();
			}
		}
		return 0;
	}

	
	private void initLib(String rangLot) {
		ILot.RangLot rg = EnumUtil.getEnumValue(ILot.RangLot.class, rangLot);
		// Only PREMIERAPPEL initializes the library. The constant is on the left of equals, so a
		// null rg just skips the initialization.
		if (ILot.RangLot.PREMIERAPPEL.equals(rg)) 
		{
			SSVCaller jnicaller = new SSVCallerNativeImpl(null,null,false);
			jnicaller.init();
		}
	}

	/**
	 * Returns true only when the rank is DERNIERAPPEL or TERMINER and keepInstance reports false,
	 * which is the only case where term is called.
	 */
	private boolean termLib(String rangLot) 
	{
		boolean terminer=false;
		ILot.RangLot rg = EnumUtil.getEnumValue(ILot.RangLot.class, rangLot);
		if (ILot.RangLot.DERNIERAPPEL.equals(rg) || ILot.RangLot.TERMINER.equals(rg)) 
		{
			SSVCaller jnicaller = new SSVCallerNativeImpl(null,null,true);
			if(!jnicaller.keepInstance())
			{
				jnicaller.term();
				terminer=true;
			}
		}
		return terminer;
	}

	List<SSVDataGroupWriter> lstwriter;
	SSVDataBlockSeq blockSeqIn;
	SSVMemoryZoneNativeImplE memE;
	SSVMemoryZoneNativeImplS memS;

	private byte[] initMemEntree(List<ByteArray> l) throws ExceptionMelmevan {
	
		blockSeqIn = new SSVDataBlockSeq();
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

	private int formaterLots(ParamLecteur p, String rangLot) throws ExceptionMelmevan {
		IRessourceLecteur ressourceManager=this.getRessourceManager();
		int ressourceLog_SV=ressourceManager.getRessourceLecteur(p.getLecteur(), IRessourceLecteur.RESSOURCE_LOGIQUE.LOGICIEL);
		int ressourceCPS=ressourceManager.getRessourceLecteur(p.getLecteur(), IRessourceLecteur.RESSOURCE_LOGIQUE.CPS);
		nomRessourceLecteur=ressourceManager.getNomRessource(ressourceLog_SV,IRessourceLecteur.RESSOURCE_LOGIQUE.LOGICIEL);
		nomRessourcePS=ressourceManager.getNomRessource(ressourceCPS,IRessourceLecteur.RESSOURCE_LOGIQUE.CPS);
		ILot.RangLot rg = EnumUtil.getEnumValue(ILot.RangLot.class, rangLot);
		
		// The PIN code is passed only on a single call or on the first call of a sequence. Every
		// later call passes an empty string.
		String codePS=ILot.RangLot.APPELUNIQUE.equals(rg)|| ILot.RangLot.PREMIERAPPEL.equals(rg) 
		? p.getCodepin() : "";

		// useinst is true for every rank except APPELUNIQUE and TERMINER, including a rank that
		// maps to null.
		boolean useinst=
				!ILot.RangLot.APPELUNIQUE.equals(rg) 
				&& !ILot.RangLot.TERMINER.equals(rg);
		
		SSVCaller jnicaller = new SSVCallerNativeImpl(memE, memS,useinst);
		boolean bDumpConfig = true;
		SSVDataAccess formaterCmd = new SSVDataAccess(
			nomRessourcePS,
			nomRessourceLecteur, 
			jnicaller, bDumpConfig);
		return formaterCmd.formaterLot(codePS, dreNonSecurise);
	}	
	
	public static String convertNumLogiquePS(String numsit) {
		byte b[]=new byte[1];
		b[0]= ByteUtils.intToByte(Integer.parseInt(numsit));
		return StringUtils.convertIsoLatin(b);
	}
	
	boolean dreNonSecurise=false;
	String nomRessourceLecteur="";
	String nomRessourcePS="";

	// joins the output zones into a single array when several were filled
	protected byte[] reconstituerSortie() 
	{
		// When zone 0 is null the result is null, and with a single zone it is zone 0. If there
		// are exactly two sizes and the second is 0, zone 0 is returned as well. Otherwise the
		// zones are joined only when the allocated total is below 50,000,000 bytes, and above that
		// limit only zone 0 is returned.
		int maxArray=50000000;
		byte[] rawdata = memS.getZone(0);
		if(rawdata ==null )
		{
			return null;
		}
		if(memS.getNbZone()==1 ){
			return rawdata;
		}
		int[] sizes = memS.getSizes();
		if(sizes.length==2 && sizes[1]==0)
		{
			return rawdata;
		}
		// Non-null zones are copied in zone order. For example, zones of 30 and 20 bytes with 50
		// allocated give one array with the second zone starting at offset 30. getAllocatedMem
		// must be at least the sum of the zone lengths, or arraycopy throws.
		int totalsize=memS.getAllocatedMem();
		if(totalsize<maxArray )
		{
			byte[] mraw=new byte[totalsize];
			int offset=0;
			for(int z=0;z<memS.getNbZone();z++)
			{
				byte[] src=memS.getZone(z);
				if(src!=null )
				{
					System.arraycopy(memS.getZone(z), 0, mraw, offset, src.length);
					offset+=src.length;
				}
			}
			return mraw;
			
		}
		return rawdata;
		
	}
	
	
	
	
}
