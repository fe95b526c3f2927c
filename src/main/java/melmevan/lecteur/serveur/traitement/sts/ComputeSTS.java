package melmevan.lecteur.serveur.traitement.sts;

import melmevan.SSVFunction.SSVDumpParams;
import melmevan.STSFunction.STSCallerNativeImpl;
import melmevan.communication.protocole.FieldSegment;
import melmevan.exception.ExceptionMelmevan;
import melmevan.filemanager.log.LogFile;
import melmevan.lecteur.serveur.traitement.ComputeZone;
import melmevan.lecteur.serveur.traitement.ServerCore;

/**
 * Command of the STS library: fields 1 and 2 are the entry point (porte) and the reason (motif)
 * of the call; input and output are group zones, dumped to the STS log.
 */
public abstract class ComputeSTS extends ComputeZone {

	@Override
	public FieldSegment[] getFieldSegments() {
		return new FieldSegment[] { FieldSegment.COMMAND, new FieldSegment("PorteAppel", true), new FieldSegment("MotifAppel", true) };
	}

	@Override
	protected String[] getArguments() throws ExceptionMelmevan {
		String porte = getArgument(1);
		String motif = getArgument(2);
		dumpParams.add(SSVDumpParams.stsPorte(porte));
		dumpParams.add(SSVDumpParams.stsMotif(motif));
		return new String[] { porte, motif };
	}

	@Override
	protected LogFile getLogDump() {
		return ServerCore.logSTS;
	}

	@Override
	protected int appeler(String[] params) throws ExceptionMelmevan {
		return new STSCallerNativeImpl(memE, memS).STS_Call(params, dumpParams, false);
	}
}
