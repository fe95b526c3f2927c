package melmevan.ins.core.ws.client;

import java.io.File;

import melmevan.exception.ExceptionMelmevan;
import melmevan.exception.ParameterException;
import melmevan.ins.ini.INSIniManager;
import melmevan.util.ByteArray;

/**
 * Certificat PKCS#12 envoye avec une commande dans un segment "CERT|pkcs12 en base64".
 */
public class MajCertificatINS {
	public static final String TITRE = "CERT";
	private final String offre;

	public MajCertificatINS(String offre, String suffixe) {
		this.offre = offre + suffixe;
	}

	public static boolean isCertSegment(ByteArray segment) {
		return segment.startWith(new ByteArray(TITRE + "|"));
	}

	public ByteArray extractCertificat(ByteArray certSegment) throws ExceptionMelmevan {
		String[] f = certSegment.convertToString().split("\\|", -1);
		if (f.length < 2 || !TITRE.equals(f[0]) || f[1].isEmpty()) {
			throw new ParameterException("Segment certificat invalide", 15002);
		}
		return new ByteArray(f[1]).decodeBase64();
	}

	/** Le code du PKCS#12 : la partie apres '^' du code porteur ("pinCarte^pinCertificat"), sinon tout. */
	public String extractPin(String codepin) {
		int i = codepin.indexOf('^');
		return i < 0 ? codepin : codepin.substring(i + 1);
	}

	/** Fichier ou le certificat recu est depose, a cote du magasin INS. */
	public File getCertFile() throws ExceptionMelmevan {
		File ks = new File(INSIniManager.getInstance().getINSIni().getSectionINS().getKeystore()).getAbsoluteFile();
		return new File(ks.getParentFile(), "import-" + offre.toLowerCase() + ".p12");
	}
}
