package melmevan.ins.core.ws;

/**
 * Horodatage d'une requete INS tracee.
 */
public interface ITraceReqINS {
	String getTimeStamp();

	int getTimeStampCount();
}
