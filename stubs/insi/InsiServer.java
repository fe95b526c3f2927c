// Stand-in for the INSi teleservice (INS identity search) and the AMC search service, which cannot
// be reached here. A small HTTPS server on 127.0.0.1 answering from identites.csv and amc.csv.
// Start: java stubs/insi/InsiServer.java [port (8443)] [folder (stubs/insi)]  -- after make_pki.sh.
//   POST /insi : request "key=value" lines; the caller is authenticated by its TLS client certificate
//                (CN INSI-AUTO or INSI-MANU, issued by the test CA) or by a PS assertion signed with
//                the certificate it carries. Answer: CodeResultat (00 found, 01 not found, 02 several)
//                and the identity fields.
//   GET /amc?q=  : AMC lines "numero;nom;type" whose number or name contains q.
//   GET /        : a status line (reached by LECSSL).
import com.sun.net.httpserver.*;
import javax.net.ssl.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.security.cert.*;
import java.text.SimpleDateFormat;
import java.util.*;

public class InsiServer {
	static Path dir;

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
		dir = Paths.get(args.length > 1 ? args[1] : "stubs/insi");
		char[] pwd = "changeit".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(Files.newInputStream(dir.resolve("pki/server.p12")), pwd);
		KeyStore ts = KeyStore.getInstance("PKCS12");
		ts.load(Files.newInputStream(dir.resolve("pki/truststore.p12")), pwd);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX");
		kmf.init(ks, pwd);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
		tmf.init(ts);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ctx) {
			@Override
			public void configure(HttpsParameters p) {
				SSLParameters sp = ctx.getDefaultSSLParameters();
				sp.setWantClientAuth(true);
				p.setSSLParameters(sp);
			}
		});
		server.createContext("/insi", InsiServer::insi);
		server.createContext("/amc", InsiServer::amc);
		server.createContext("/", ex -> repondre(ex, 200, "INSi stand-in : service disponible\n"));
		server.start();
		System.out.println("INSi stand-in on https://127.0.0.1:" + port);
	}

	static void repondre(HttpExchange ex, int code, String texte) throws IOException {
		byte[] b = texte.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(code, b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}

	static List<String[]> lire(String fichier) throws IOException {
		List<String[]> l = new ArrayList<>();
		for (String ligne : Files.readAllLines(dir.resolve(fichier), StandardCharsets.UTF_8)) {
			if (!ligne.isBlank() && !ligne.startsWith("#")) {
				l.add(ligne.split(";", -1));
			}
		}
		return l;
	}

	static void amc(HttpExchange ex) throws IOException {
		String q = "";
		String query = ex.getRequestURI().getRawQuery();
		if (query != null && query.startsWith("q=")) {
			q = URLDecoder.decode(query.substring(2), StandardCharsets.UTF_8).toUpperCase();
		}
		StringBuilder sb = new StringBuilder();
		for (String[] a : lire("amc.csv")) {
			if (a[0].contains(q) || a[1].toUpperCase().contains(q)) {
				sb.append(String.join(";", a)).append('\n');
			}
		}
		repondre(ex, 200, sb.toString());
	}

	/** Cause du refus, ou null si l'appelant est authentifie. */
	static String refus(HttpExchange ex, Properties req) {
		try {
			java.security.cert.Certificate[] c = ((HttpsExchange) ex).getSSLSession().getPeerCertificates();
			String dn = ((X509Certificate) c[0]).getSubjectX500Principal().getName();
			if (dn.contains("CN=INSI-AUTO") || dn.contains("CN=INSI-MANU")) {
				return null;
			}
		} catch (SSLPeerUnverifiedException e) {
			// pas de certificat client : les assertions doivent authentifier
		}
		String a = req.getProperty("AssertionPS");
		if (a == null) {
			return "ni certificat client INSi ni assertion PS";
		}
		if (!assertionValide(a)) {
			return "assertion PS invalide";
		}
		if ("INS1_RECH_CV".equals(req.getProperty("Service")) && (req.getProperty("AssertionVitale") == null)) {
			return "assertion Vitale absente";
		}
		return null;
	}

	/** Lignes "Cle=Valeur", la derniere "Signature=" signe les precedentes (SHA256withRSA). */
	static boolean assertionValide(String base64) {
		try {
			String doc = new String(Base64.getMimeDecoder().decode(base64), StandardCharsets.UTF_8);
			int i = doc.lastIndexOf("Signature=");
			Properties p = new Properties();
			for (String l : doc.split("\n")) {
				int k = l.indexOf('=');
				if (k > 0) {
					p.setProperty(l.substring(0, k), l.substring(k + 1));
				}
			}
			X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
					new ByteArrayInputStream(Base64.getDecoder().decode(p.getProperty("Certificat"))));
			Signature s = Signature.getInstance("SHA256withRSA");
			s.initVerify(cert.getPublicKey());
			s.update(doc.substring(0, i).getBytes(StandardCharsets.UTF_8));
			String now = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
			return s.verify(Base64.getDecoder().decode(p.getProperty("Signature")))
					&& now.compareTo(p.getProperty("Expire", "")) < 0;
		} catch (Exception e) {
			return false;
		}
	}

	static void insi(HttpExchange ex) throws IOException {
		Properties req = new Properties();
		req.load(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8));
		String refus = refus(ex, req);
		if (refus != null) {
			repondre(ex, 403, "Acces refuse : " + refus + "\n");
			return;
		}
		boolean ins1 = "INS1_RECH_CV".equals(req.getProperty("Service"));
		String date = req.getProperty("REQ.DateNaissBene", "");
		String rang = req.getProperty("REQ.RangNaissBene", "");
		String sexe = req.getProperty("REQ.SexeBene", "");
		List<String[]> trouves = new ArrayList<>();
		// nirOuvrantDroit;dateNaissance;rang;matricule;cle;oid;nomNaissance;prenoms;sexe;lieu
		for (String[] id : lire("identites.csv")) {
			boolean ok = id[1].equals(date);
			if (ins1) {
				ok &= id[0].equals(req.getProperty("REQ.NirAssuBene")) && (rang.isEmpty() || id[2].equals(rang));
			} else {
				ok &= id[6].equalsIgnoreCase(req.getProperty("REQ.NomNaissBene", ""))
						&& id[7].split(" ")[0].equalsIgnoreCase(req.getProperty("REQ.PrenomNaissBene", ""))
						&& (sexe.isEmpty() || id[8].equals(sexe));
			}
			if (ok) {
				trouves.add(id);
			}
		}
		StringBuilder sb = new StringBuilder();
		sb.append("CodeResultat=").append(trouves.isEmpty() ? "01" : trouves.size() > 1 ? "02" : "00").append('\n');
		if (trouves.size() == 1) {
			String[] id = trouves.get(0);
			String[] noms = { "MatriculeINS", "CleINS", "OID", "NomNaissance", "Prenoms", "Sexe", "LieuNaissance" };
			int[] col = { 3, 4, 5, 6, 7, 8, 9 };
			for (int k = 0; k < noms.length; k++) {
				sb.append(noms[k]).append('=').append(id[col[k]]).append('\n');
			}
			sb.append("DateNaissance=").append(id[1]).append('\n');
		}
		repondre(ex, 200, sb.toString());
	}
}
