/*
 * Serves one request per run call. It reads the request frames through a Protocole and takes the
 * text before the first '|' of the first frame as the command name. It then creates the Compute
 * class mapped to that name, runs it to fill lstSend, sends lstSend back, and calls postSend with
 * whether the send worked. The command map is filled once, at class load, from configuration
 * flags. An unknown command or a failing command becomes a remote log frame rather than an
 * exception.
 */
package melmevan.lecteur.serveur.traitement;

import melmevan.communication.ISegmentName;
import melmevan.communication.TrameReader;
import melmevan.communication.TrameWrite;
import melmevan.communication.protocole.CommunCompute;
import melmevan.communication.protocole.Protocole;
import melmevan.core.property.MyProperties;
import melmevan.exception.ExceptionMelmevan;
import melmevan.exception.OperationNonPermise;
import melmevan.exception.ParameterException;
import melmevan.filemanager.log.IDump;
import melmevan.filemanager.log.ILogID;
import melmevan.filemanager.log.LogFile;
import melmevan.filemanager.log.LogManager;
import melmevan.lecteur.serveur.config.vitale.ConfigVitaleCore;
import melmevan.lecteur.serveur.traitement.archive.ComputeRechTrace;
import melmevan.lecteur.serveur.traitement.assertion.ComputeAssertion;
import melmevan.lecteur.serveur.traitement.assertion.ComputeAssertionVitale;
import melmevan.lecteur.serveur.traitement.assertion.ComputeTestCryptoLib;
import melmevan.lecteur.serveur.traitement.certificat.ComputeChiffrInfo;
import melmevan.lecteur.serveur.traitement.certificat.ComputeMajCertAuth;
import melmevan.lecteur.serveur.traitement.certificat.ComputeMajChiffr;
import melmevan.lecteur.serveur.traitement.certificat.ComputeRechCertAuth;
import melmevan.lecteur.serveur.traitement.https.ComputeLecSSL;
import melmevan.lecteur.serveur.traitement.ins.ComputeRechercheINS;
import melmevan.lecteur.serveur.traitement.ins.ComputeRechercheINSVitale;
import melmevan.lecteur.serveur.traitement.ins.ComputeVerificationINS;
import melmevan.lecteur.serveur.traitement.selamc.ComputeRechercheSelAMC;
import melmevan.lecteur.serveur.traitement.sts.ComputeAssistance;
import melmevan.lecteur.serveur.traitement.sts.ComputeLireVersion;
import melmevan.lecteur.serveur.traitement.sts.ComputeTarification;
import melmevan.net.server.AbstractCommunicationCore;
import melmevan.net.server.CommunicationCore;
import melmevan.util.ByteArray;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;

public class ServerCore extends AbstractCommunicationCore implements ISegmentName {

	/**
	 * Static logs are shared by every instance; logfile is also handed to the superclass and used
	 * by ComputeVitale to record errors.
	 */
	public static LogFile logfile = createLogFile(ILogID.lecteur);
	public static LogFile logOperation = createLogFile(ILogID.operation);
	public static LogFile logFacturation = LogManager.getInstance().getLogFile(ILogID.facturation);
	public static LogFile logSTS = LogManager.getInstance().getLogFile(ILogID.sts);

	public ServerCore() {
		super(logfile);
	}

	public void run(CommunicationCore.CommunicationFlow flow) throws ExceptionMelmevan {

		// Stored in a field because updateAddress reads the peer address from it during the
		// command.
		communicationFlow = flow;

		InputStream input = communicationFlow.getInput();
		OutputStream outputStream = communicationFlow.getOutput();

		// The reader and writer use the same transfer mode from the flow; only the reader gets the
		// timeout.
		TrameReader decode = new TrameReader(input, (communicationFlow.getMode()));
		decode.setTimeOut(communicationFlow.getTimeOut());
		TrameWrite encode = new TrameWrite(outputStream, (communicationFlow.getMode()));

		Protocole p = null;
		try {
			p = new Protocole(decode, encode);
			p.setName(communicationFlow.getInetAddress().toString());
			p.setLog(communicationFlow.getLog());
			p.setAckControl(communicationFlow.isUseack());
			p.setCountNack(communicationFlow.getMaxnack());
			ArrayList<ByteArray> lstreceve = p.modeReceve(false);
			IDump d = communicationFlow.getLog();
			// The received frames are written to the flow's dump together with the command map.
			CommunCompute.writeLog(d, map, lstreceve);

			// The first frame carries the command name and its '|'-separated parameters.
			ByteArray inputByteArray = (lstreceve.get(0));

			// on prevoie le retour

			ArrayList<ByteArray> lstSend = new ArrayList<ByteArray>();
			ServerCoreCmd cmd = new ServerCoreCmd(p);
			cmd.compute(inputByteArray, lstreceve, lstSend);
			cmd.send(lstSend);

			try {
				d.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		} catch (RuntimeException e) {
			e.printStackTrace();
			throw e;
		} catch (ExceptionMelmevan e) {
			System.err.println("Service :" + e.getClass().getName() + ":" + e.getMessage());
			throw e;
		} finally {
			try {
				encode.close();
			} catch (Exception e) {
			}
			try {
				input.close();
			} catch (Exception e) {
			}
		}

	}

	/**
	 * c is kept from compute to send so postSend can run on the same Compute instance; close then
	 * drops both references.
	 */
	private class ServerCoreCmd {

		Compute c = null;
		Protocole pr = null;

		public ServerCoreCmd(Protocole pr) {
			this.pr = pr;
		}

		/**
		 * Example: a first frame of "LECVITA|2|…" gives s = "LECVITA" and runs ComputeVitale with
		 * bin as its segments.
		 */
		public int compute(ByteArray inputByteArray, ArrayList<ByteArray> lstReceve, ArrayList<ByteArray> lstSend) {

			ByteArray bin[] = inputByteArray.split((byte) '|');

			String s = bin[0].convertToString();

			try {
				Class<? extends Compute> computeClass = map.get(s);

				if (computeClass != null) {
					// The class needs an accessible no-argument constructor; a failure is ignored
					// and c stays null, which leads to the unknown-command reply.
					c = computeClass.newInstance();
				}
			} catch (Exception ex) {
				ExceptionMelmevan.ignore(ex, "compute.instance");
			}
			if (c != null) {
				try {
					c.setReceveList(lstReceve);
					// For LECPS the peer address is written to disk before the command runs.
					if ("LECPS".equals(s)) {
						updateAddress();
					}
					return (c.traitement(bin, lstSend));
				} catch (ExceptionMelmevan ex) {
					lstSend.add(ex.createLogInfo().writeRemoteLog());
				} catch (RuntimeException ex) {
					ex.printStackTrace();
					ExceptionMelmevan e = new OperationNonPermise(ex);
					lstSend.add(e.createLogInfo().writeRemoteLog());
				}

				return (0);
			}

			// Reached when the name is not in the map or the instance could not be created; the
			// name is quoted in the message.
			ExceptionMelmevan e = new ParameterException("Commande Inconnue:\"" + s + "\"", 1);
			lstSend.add(e.createLogInfo().writeRemoteLog());
			return (0);
		}

		/**
		 * postSend receives true only when modeSend did not throw; close runs in every case, so
		 * this object is used for a single request.
		 */
		public void send(ArrayList<ByteArray> lstSend) throws ExceptionMelmevan {
			ExceptionMelmevan e = null;
			try {
				pr.modeSend(lstSend, true);
			} catch (ExceptionMelmevan ex) {
				e = ex;
				throw (e);
			} finally {
				if (c != null) {
					c.postSend(e == null);
				}
				this.close();
			}
		}

		public void close() {
			pr = null;
			c = null;
		}
	}

	/**
	 * Static fields are initialised in text order, so the logs exist before this map; the static
	 * block below assigns a new map and fills it.
	 */
	static HashMap<String, Class<? extends Compute>> map = new HashMap<String, Class<? extends Compute>>();

	static {
		// The FSE-related commands are registered only when the FSE configuration is present; the
		// read, date, reader, config, LECSSL and SRT commands are registered in every
		// configuration.
		boolean hasFSE = ConfigVitaleCore.getInstance().hasFSE();
		map = new HashMap<String, Class<? extends Compute>>();
		map.put("QUIT", ComputeQuit.class);
		map.put("RESTART", ComputeRestart.class);
		map.put("LECVITA", ComputeVitale.class);
		map.put("LECPS", ComputePS.class);
		map.put("LECDATE", ComputeLireDate.class);
		map.put("MAJDATE", ComputeEcriteDate.class);
		map.put("LISLEC", ComputeLecteur.class);
		map.put("RECLEC", ComputeConfigLecteur.class);
		map.put("CONFIG", ComputeConfig.class);
		map.put("CHARGERAPPLI", ComputeChargerAppli.class);
		if (hasFSE) {
			map.put("FSE", ComputeFSE.class);
			map.put("FSESEC", ComputeFSESEC.class);
			map.put("STSASSIST", ComputeAssistance.class);
			map.put("STSTARIF", ComputeTarification.class);
			map.put("STSVER", ComputeLireVersion.class);
			map.put("LOT", ComputeFormaterLots.class);
			map.put("B2", ComputeFichierB2.class);
			map.put("ARL", ComputeTraduireARL.class);
			map.put("INFOCHIFFR", ComputeChiffrInfo.class);
			map.put("MAJCHIFFR", ComputeMajChiffr.class);
		}
		// The assertion, version, crypto test and system property commands are added only when
		// this test property is false.
		if (MyProperties.getPropertyTestNoAdri() == false) {
			map.put("ASSERTIONPS", ComputeAssertion.class);
			map.put("ASSERTIONVITA", ComputeAssertionVitale.class);

			map.put("VERSION", ComputeVersion.class);

			map.put("TESTCRYPTOLIB", ComputeTestCryptoLib.class);
			map.put("SYSPROP", ComputeSysProp.class);

		}

		map.put("LECSSL", ComputeLecSSL.class);

		if (MyProperties.getPropertyTestSELAMC() == true) {
			map.put("RECHAMC", ComputeRechercheSelAMC.class);
		}
		if (MyProperties.getPropertyTestINS() == true) {
			map.put("LECINS", ComputeRechercheINS.class);
			map.put("LECINSVITA", ComputeRechercheINSVitale.class);
			map.put("VERINS", ComputeVerificationINS.class);
			map.put("RECHTRACE", ComputeRechTrace.class);
			map.put("MAJCERT", ComputeMajCertAuth.class);
			map.put("RECHCERT", ComputeRechCertAuth.class);
		}

		ComputeSRT.registerSRT(map);
	}

	/**
	 * Last address written by this instance; it starts empty, so the first LECPS always writes the
	 * file.
	 */
	String ipdistant = "";

	/**
	 * Writes the peer's IP address to ipdistant.txt in the working directory, but only when it
	 * differs from the last one written. ipdistant is updated only after a successful write, and
	 * any failure is printed and not passed on.
	 */
	private void updateAddress() {
		try {
			String adress = communicationFlow.getInetAddress().getHostAddress();
			if (!ipdistant.equals(adress)) {
				PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter("ipdistant.txt")));
				out.println(adress);
				out.close();
				ipdistant = adress;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
