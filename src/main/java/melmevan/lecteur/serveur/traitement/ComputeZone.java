package melmevan.lecteur.serveur.traitement;

import melmevan.SSVFunction.CSVFileSSVFunctions;
import melmevan.SSVFunction.SSVCallerNativeImpl;
import melmevan.SSVFunction.SSVDataBlockSeq;
import melmevan.SSVFunction.SSVDataGroupWriter;
import melmevan.SSVFunction.SSVMemoryZoneNativeImplE;
import melmevan.SSVFunction.SSVMemoryZoneNativeImplS;
import melmevan.communication.protocole.FieldSegment;
import melmevan.exception.ExceptionMelmevan;
import melmevan.filemanager.log.LogFile;
import melmevan.filemanager.log.cmd.DumpCmd;
import melmevan.util.ByteArray;
import melmevan.util.DumpFncParam;
import melmevan.util.StringUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Command handing its data segments (binary values in base64) to one native function of
 * config/SSVFunctions.csv as the input zone, and answering with the groups of its output zone.
 * Errors are answered as one error frame after the groups already built.
 */
public abstract class ComputeZone extends Compute {

	protected SSVMemoryZoneNativeImplE memE = new SSVMemoryZoneNativeImplE();
	protected SSVMemoryZoneNativeImplS memS = new SSVMemoryZoneNativeImplS();
	protected List<DumpFncParam> dumpParams = new LinkedList<DumpFncParam>();

	/**
	 * Id of the function's line in config/SSVFunctions.csv.
	 */
	protected abstract String getCmdId();

	@Override
	public FieldSegment[] getFieldSegments() {
		return new FieldSegment[] { FieldSegment.COMMAND };
	}

	/**
	 * Parameters following the CSV fields and the sesam path.
	 */
	protected String[] getArguments() throws ExceptionMelmevan {
		return new String[0];
	}

	protected LogFile getLogDump() {
		return ServerCore.logOperation;
	}

	protected int appeler(String[] params) throws ExceptionMelmevan {
		return new SSVCallerNativeImpl(memE, memS).SSV_Call(params, dumpParams, false);
	}

	@Override
	protected int internalTraitement(ArrayList<ByteArray> lstSend) throws ExceptionMelmevan {
		List<ByteArray> l = lstReceve.subList(1, lstReceve.size());
		DumpCmd dumpCmd = null;
		try {
			dumpCmd = createLogDumpCmd(getLogDump(), l);
			if (!l.isEmpty()) {
				SSVDataBlockSeq blockSeqIn = new SSVDataBlockSeq();
				SSVDataGroupWriter.writeGroupSeqBin64(blockSeqIn, l);
				byte[] rawSSVData = blockSeqIn.writeData();
				memE = new SSVMemoryZoneNativeImplE(rawSSVData.length);
				memE.prepare(1);
				memE.attachZone(rawSSVData);
			}
			String[] cmdLineFields = CSVFileSSVFunctions.getInstance().getAllParamsSTR(getCmdId());
			appeler(StringUtils.concat(new String[][] { cmdLineFields, getArguments() }));
			byte[] rawData = memS.getZone(0);
			if (rawData != null) {
				blog = true;
				buildLst(lstSend, rawData, true);
			}
		} catch (ExceptionMelmevan e) {
			ServerCore.logfile.add(e.createLogInfo());
			lstSend.add(e.createLogInfo().writeRemoteLog());
		} finally {
			if (dumpCmd != null) {
				dumpCmd.writeDump(lstSend);
			}
		}
		return 0;
	}
}
