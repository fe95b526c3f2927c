package melmevan.lecteur.serveur.traitement;

import melmevan.SSVFunction.CSVFileSSVFunctions;
import melmevan.SSVFunction.SSVCallerNativeImpl;
import melmevan.SSVFunction.SSVDumpParams;
import melmevan.SSVFunction.SSVMemoryZoneNativeImplE;
import melmevan.SSVFunction.SSVMemoryZoneNativeImplS;
import melmevan.communication.protocole.FieldSegment;
import melmevan.exception.ExceptionMelmevan;
import melmevan.util.ByteArray;
import melmevan.util.DumpFncParam;
import melmevan.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * MAJDATE: sets the clock of the reader to the DATE field (yyyyMMddHHmmss), or to the clock of
 * this computer when the field is empty, then answers "MAJDATE|date" read back from the reader.
 */
public class ComputeEcriteDate extends ComputeLireDate {

	@Override
	public FieldSegment[] getFieldSegments() {
		return new FieldSegment[] { FieldSegment.COMMAND, FieldSegment.LECTEUR, FieldSegment.DATE };
	}

	@Override
	protected void traiterDate(String nomRessourceLecteur, ArrayList<ByteArray> lstSend) throws ExceptionMelmevan {
		String date = getArgument(2);
		if (date.isEmpty()) {
			date = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		}
		// The new date goes to the library as the text of input zone 0.
		byte[] rawDate = StringUtils.convertIsoLatin(date);
		SSVMemoryZoneNativeImplE memE = new SSVMemoryZoneNativeImplE(rawDate.length);
		memE.prepare(1);
		memE.attachZone(rawDate);
		String[] params = StringUtils.concat(new String[][] { CSVFileSSVFunctions.getInstance().getAllParamsSTR("MAJDATE"), { "", nomRessourceLecteur } });
		List<DumpFncParam> dumpParams = new LinkedList<DumpFncParam>();
		dumpParams.add(SSVDumpParams.nomRessourceLecteur(nomRessourceLecteur));
		new SSVCallerNativeImpl(memE, new SSVMemoryZoneNativeImplS()).SSV_Call(params, dumpParams, false);
		super.traiterDate(nomRessourceLecteur, lstSend);
	}
}
