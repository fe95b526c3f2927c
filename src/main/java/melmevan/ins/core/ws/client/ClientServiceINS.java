/*
 * Performs one call to the INSi teleservice per instance. The constructor gives the call a
 * timestamp and a sequence number that are shared across instances. The setters supply
 * notifications, tracing, validation, assertions and an optional HTTPS client. creerReq fills the
 * request map, and callService then sends it as UTF-8 Properties text and keeps only the IDENTITE
 * fields of the reply. getReponse, testReponse and getRegisterAppelINS read that stored reply, so
 * they only make sense after callService.
 */
package melmevan.ins.core.ws.client;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import melmevan.constant.IINS;
import melmevan.exception.ExceptionMelmevan;
import melmevan.exception.FatalException;
import melmevan.filemanager.TypeFile;
import melmevan.exception.FileException;
import melmevan.ins.core.ws.ITooltips;
import melmevan.ins.core.ws.ITraceReqINS;
import melmevan.ins.core.ws.ITraceService;
import melmevan.ins.ini.INSIniManager;
import melmevan.lecteur.serveur.traitement.ins.ValidationRetourINS;
import melmevan.net.pkcs.IPKCSHttpsClient;
import melmevan.table.Table;
import melmevan.time.TimeManager;
import melmevan.tlsi.contexte.ContexteBAMAdapter;
import melmevan.tlsi.contexte.ContexteLPSAdapter;
import melmevan.tlsi.security.pkcs.PkcsHttpsCustomClient;
import melmevan.tlsi.ws.IWsTlsi;
import melmevan.tlsi.ws.IWsTrace;
import melmevan.util.ByteArray;
import melmevan.util.EnumUtil;
import melmevan.util.GroupData;
import melmevan.util.ListGroupData;

/**
 * Client du teleservice INSi, une instance par appel. La requete et la reponse sont des lignes
 * "cle=valeur" (java.util.Properties) envoyees en HTTPS a l'adresse UrlService de ins.ini ; le PS
 * s'authentifie par son certificat client ou par les assertions jointes.
 */
public class ClientServiceINS implements IWsTlsi, ITraceReqINS {
	/** Champs de l'identite rendue, dans l'ordre de la trame "INS|...". */
	public static final String[] IDENTITE = { "CodeResultat", "MatriculeINS", "CleINS", "OID", "NomNaissance",
			"Prenoms", "Sexe", "DateNaissance", "LieuNaissance" };
	/**
	 * The last timestamp and its counter are shared by all instances and only touched under the
	 * class lock in the constructor.
	 */
	private static String dernierTimeStamp = "";
	private static int compteur = 0;

	private final IdentifiantPSINS identifiantPS;
	private final ConversionReqINS conv;
	private ITooltips tooltips;
	private ITraceService traceService;
	private ValidationRetourINS validation;
	private ByteArray assertionPS;
	private ByteArray assertionVitale;
	private IPKCSHttpsClient client;
	private final Map<String, String> requete = new TreeMap<String, String>();
	/**
	 * Holds only the IDENTITE keys, refilled on each callService.
	 */
	private final Table<String> reponse = new Table<String>();
	private String timeStamp;
	private int count;

	public ClientServiceINS(IdentifiantPSINS identifiantPS, ConversionReqINS conv) {
		this.identifiantPS = identifiantPS;
		this.conv = conv;
		// If three instances get the same timestamp value, this gives them counts 0, 1 and 2. The
		// first instance with a new value resets the count to 0, so each timestamp and count pair
		// names one call.
		synchronized (ClientServiceINS.class) {
			timeStamp = TimeManager.FORMAT_DATE_HMS.currentTimeStamp();
			compteur = timeStamp.equals(dernierTimeStamp) ? compteur + 1 : 0;
			dernierTimeStamp = timeStamp;
			count = compteur;
		}
	}

	public void setITooltips(ITooltips t) {
		tooltips = t;
	}

	public void setTraceService(ITraceService t) {
		traceService = t;
	}

	public void setValidationReponse(ValidationRetourINS v) {
		validation = v;
	}

	public void setAssertionPS(ByteArray a) {
		assertionPS = a;
	}

	public void setAssertionVitale(ByteArray a) {
		assertionVitale = a;
	}

	public void setPKCS12Client(IPKCSHttpsClient c) {
		client = c;
	}

	/** Le patient : NIR de l'assure et NIR, date de naissance du beneficiaire envoyes. */
	public ContexteBAMAdapter createContexteBAM(ListGroupData lstBeneOuTrait) throws ExceptionMelmevan {
		ContexteBAMAdapter bam = new ContexteBAMAdapter();
		for (GroupData gd : lstBeneOuTrait) {
			if ("ASSU".equals(gd.getGroupName())) {
				bam.put("NirAssure", gd.getValueString("NIRAssure"));
			} else if ("BENE".equals(gd.getGroupName())) {
				bam.put("NirBene", gd.getValueString("NIRBene"));
				bam.put("DateNaissance", gd.getValueString("DateNaissance"));
			}
		}
		return bam;
	}

	public ContexteLPSAdapter createContexteLPS(String instanceLPS, String moduleVersion) {
		return new ContexteLPSAdapter(instanceLPS, moduleVersion);
	}

	public void creerReq(IINS.INS_WS service, ContexteLPSAdapter lps, ContexteBAMAdapter bam, Table<?> tableReqIns,
			ListGroupData lstBeneOuTrait) {
		// Clearing lets the instance be reused without keeping keys from an earlier request.
		requete.clear();
		requete.put("Service", service.name());
		requete.put("Dossier", conv.getDossier());
		// Uses the responsible PS given to ConversionReqINS, or else the first eight characters of
		// the billing number.
		requete.put("PS.Responsable", conv.getPSResponsable(identifiantPS.getNumeroPS()));
		requete.put("PS.NumFactCle", identifiantPS.getNumeroFacturationCle());
		requete.put("PS.IdStructure", identifiantPS.getIdStructure());
		// The key is always sent, and is empty when no mode is set.
		requete.put("PS.ModeAuth", conv.getModeAuth() == null ? "" : conv.getModeAuth().getCN());
		if (conv.getModeRetourService() != null) {
			requete.put("ModeRetour", conv.getModeRetourService().name());
		}
		// Command fields are prefixed, so "NirAssuBene" is sent as "REQ.NirAssuBene".
		for (Map.Entry<?, String> e : tableReqIns.entrySet()) {
			requete.put("REQ." + e.getKey(), e.getValue());
		}
		// The LPS context is written first, then the BAM context, with no prefix. A later put
		// replaces an earlier value with the same key, so BAM wins over LPS and both win over the
		// fixed keys above.
		for (Properties p : new Properties[] { lps.getChamps(), bam.getChamps() }) {
			for (String k : p.stringPropertyNames()) {
				requete.put(k, p.getProperty(k));
			}
		}
		// Base64 keeps the binary assertions intact inside key=value text.
		if (assertionPS != null) {
			requete.put("AssertionPS", assertionPS.encodeBase64().convertToString());
		}
		if (assertionVitale != null) {
			requete.put("AssertionVitale", assertionVitale.encodeBase64().convertToString());
		}
	}

	public IINS.INS_CODE_RESULTAT callService(ArrayList<ByteArray> lstSend) throws ExceptionMelmevan {
		String url = INSIniManager.getInstance().getINSIni().getSectionINS().getUrlService();
		// Without an injected client, a new PkcsHttpsCustomClient is built with null arguments.
		IPKCSHttpsClient c = client != null ? client : new PkcsHttpsCustomClient(null, null);
		// traceService and tooltips must be set before this call, because both are dereferenced
		// here and below.
		IWsTrace trace = traceService.createWSTrace(this, requete.get("Service"));
		try {
			Properties p = new Properties();
			p.putAll(requete);
			StringWriter w = new StringWriter();
			p.store(w, null);
			byte[] corps = w.toString().getBytes(StandardCharsets.UTF_8);
			trace.trace("requete", corps);
			tooltips.showTooltips("Appel du service INSi");
			byte[] rep = c.post(url, corps);
			trace.trace("reponse", rep);
			Properties r = new Properties();
			// The reply is decoded as UTF-8 and parsed with the same Properties format as the
			// request.
			r.load(new StringReader(new String(rep, StandardCharsets.UTF_8)));
			reponse.clear();
			// Every IDENTITE key gets a value, using "" when the reply lacks it, so getReponse
			// always has nine fields to join.
			for (String k : IDENTITE) {
				reponse.put(k, r.getProperty(k, ""));
			}
		} catch (IOException e) {
			// I/O failures are logged and wrapped as FatalException. Application exceptions are
			// logged and rethrown unchanged.
			tooltips.logErr(e);
			throw new FatalException("Service INSi", e);
		} catch (ExceptionMelmevan e) {
			tooltips.logErr(e);
			throw e;
		}
		IINS.INS_CODE_RESULTAT cr = EnumUtil.getEnumValue(IINS.INS_CODE_RESULTAT.class, reponse.get("CodeResultat"));
		// A CodeResultat that is empty, or that names no INS_CODE_RESULTAT constant, stops the
		// call here.
		if (cr == null) {
			throw new FatalException("Reponse INSi sans code resultat valide : " + reponse.get("CodeResultat"), null);
		}
		tooltips.showTooltips("Reponse INSi : " + cr);
		return cr;
	}

	/** La trame "INS|code|matricule|cle|OID|nom|prenoms|sexe|date|lieu". */
	public ArrayList<ByteArray> getReponse() {
		ByteArray ba = new ByteArray("INS");
		for (String k : IDENTITE) {
			// Joins the fields in IDENTITE order, with empty fields kept as empty slots between
			// '|'.
			ba.append("|").append(reponse.get(k));
		}
		ArrayList<ByteArray> l = new ArrayList<ByteArray>();
		l.add(ba);
		return l;
	}

	public ITraceReqINS getTraceReqINS() {
		return this;
	}

	@Override
	public String getTimeStamp() {
		return timeStamp;
	}

	@Override
	public int getTimeStampCount() {
		return count;
	}

	public RegisterAppelINS getRegisterAppelINS() {
		return new RegisterAppelINS(requete, reponse);
	}

	public boolean testReponse(IINS.INS_WS s, IINS.INS_CODE_RESULTAT cr, ArrayList<ByteArray> rep,
			ListGroupData lstSelBene, ArrayList<ByteArray> lstSend) throws ExceptionMelmevan {
		// Validation sees lstSend before the reply frames are added. The reply frames are then
		// appended, followed by one INSSTATUT frame with 1 or 0 and the validation status text.
		boolean valide = validation.valider(s, cr, reponse, conv.getTableReqIns(), lstSelBene, lstSend);
		lstSend.addAll(rep);
		lstSend.add(new ByteArray("INSSTATUT|" + (valide ? "1" : "0") + "|" + validation.statut(valide)));
		return valide;
	}

	public String getFolderReponse(String folderData) {
		return new File(folderData, "reponse").getPath();
	}

	public String getFolderIndex(String folderData) {
		return new File(folderData, "index").getPath();
	}

	/** Trace des echanges : un fichier par message sous folderData/ws. */
	@Override
	public IWsTrace createWsTrace(String folderData, String labo, String psResponsable, String dossier,
			String infoService) {
		// With timestamp T, count 2 and service S, the request trace goes to
		// "ws/T_2_S_requete.txt", so traces of different calls do not collide.
		String prefixe = timeStamp + "_" + count + "_" + infoService + "_";
		return (nom, contenu) -> {
			File f = new File(new File(folderData, "ws"), prefixe + nom + ".txt");
			try {
				// Resolving to an absolute path gives a parent folder even when folderData is
				// relative.
				f.getAbsoluteFile().getParentFile().mkdirs();
				// A header line naming the PS, the folder and the lab is written before the raw
				// content.
				String entete = "# PS " + psResponsable + " dossier " + dossier + " " + labo + "\n";
				byte[] e = entete.getBytes(StandardCharsets.UTF_8);
				byte[] tout = new byte[e.length + contenu.length];
				System.arraycopy(e, 0, tout, 0, e.length);
				System.arraycopy(contenu, 0, tout, e.length, contenu.length);
				Files.write(f.toPath(), tout);
			} catch (IOException ex) {
				throw new FileException("Trace " + f, ex, TypeFile.AUTRE);
			}
		};
	}
}
