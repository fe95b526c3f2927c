/*
 * Answers CONFIG by asking the SSV configuration layer to read its configuration into a fresh
 * output zone, then turning zone 0 into response groups through buildLst. A null zone 0 yields no
 * groups. Any ExceptionMelmevan is logged locally and also answered as a remote error frame, so
 * the method returns 0 either way.
 */
package melmevan.lecteur.serveur.traitement;

import melmevan.SSVFunction.SSVCallerNativeImpl;
import melmevan.SSVFunction.SSVGestionConfig;
import melmevan.SSVFunction.SSVMemoryZoneNativeImplE;
import melmevan.SSVFunction.SSVMemoryZoneNativeImplS;
import melmevan.communication.protocole.FieldSegment;
import melmevan.exception.ExceptionMelmevan;
import melmevan.util.ByteArray;

import java.util.ArrayList;

/**
 * CONFIG: answers with the groups of the SSV configuration (library, readers).
 */
public class ComputeConfig extends Compute {

	@Override
	public FieldSegment[] getFieldSegments() {
		return new FieldSegment[] { FieldSegment.COMMAND };
	}

	@Override
	protected int internalTraitement(ArrayList<ByteArray> lstSend) throws ExceptionMelmevan {
		try {
			SSVMemoryZoneNativeImplS memS = new SSVMemoryZoneNativeImplS();
			// memS is handed to the caller and kept here so zone 0 can be read after lireConfig
			// returns.
			new SSVGestionConfig(new SSVCallerNativeImpl(new SSVMemoryZoneNativeImplE(), memS)).lireConfig();
			byte[] raw = memS.getZone(0);
			if (raw != null) {
				buildLst(lstSend, raw);
			}
		} catch (ExceptionMelmevan e) {
			ServerCore.logfile.add(e.createLogInfo());
			lstSend.add(e.createLogInfo().writeRemoteLog());
		}
		return 0;
	}
}
