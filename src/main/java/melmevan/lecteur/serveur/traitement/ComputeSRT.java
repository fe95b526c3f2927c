package melmevan.lecteur.serveur.traitement;

import melmevan.SRTFunction.SRTCallerNativeImpl;
import melmevan.SRTFunction.SRTResultat;
import melmevan.exception.ExceptionMelmevan;
import melmevan.lecteur.config.DLL;
import melmevan.lecteur.config.GalssManager;
import melmevan.util.StringUtils;

import java.util.HashMap;

/**
 * SRT: hands the received groups to the SRT library, answered with the groups it returns.
 */
public class ComputeSRT extends ComputeZone {

	/**
	 * Adds the SRT command when the ModSSV ini names an SRT library.
	 */
	public static void registerSRT(HashMap<String, Class<? extends Compute>> map) {
		try {
			DLL srt = GalssManager.getInstance().getModSSVIni().getSRT();
			if (srt != null && !StringUtils.isEmpty(srt.getLibName())) {
				map.put("SRT", ComputeSRT.class);
			}
		} catch (ExceptionMelmevan e) {
			ExceptionMelmevan.ignore(e, "registerSRT");
		}
	}

	@Override
	protected String getCmdId() {
		return "SRT";
	}

	@Override
	protected int appeler(String[] params) throws ExceptionMelmevan {
		return new SRTCallerNativeImpl(memE, memS, new SRTResultat()).SRT_Call(params, dumpParams, false);
	}
}
