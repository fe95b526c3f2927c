/*
 * Builds an argument list for the ParseConfigure parser, as if "-configure" had been typed with
 * the filiere and the detection mode. It then runs the configuration and answers with the frame
 * its result produces.
 */
package melmevan.lecteur.serveur.traitement;

import melmevan.communication.protocole.FieldSegment;
import melmevan.exception.ExceptionMelmevan;
import melmevan.lecteur.serveur.configuration.ConfigRessourceLecteur;
import melmevan.lecteur.serveur.configuration.ConfigRessourceLecteur.ParseConfigure;
import melmevan.util.ByteArray;

import java.util.ArrayList;
import java.util.List;

/**
 * RECLEC|filiere|mode : detection et configuration des lecteurs comme "-configure filiere mode"
 * de l'outil de configuration ; la reponse est la trame RessourceLecteurResultat.
 */
public class ComputeConfigLecteur extends Compute {

	@Override
	public FieldSegment[] getFieldSegments() {
		return new FieldSegment[] { FieldSegment.COMMAND, new FieldSegment("Filiere", false),
				new FieldSegment("ModeDetection", false) };
	}

	@Override
	protected int internalTraitement(ArrayList<ByteArray> lstSend) throws ExceptionMelmevan {
		List<String> args = new ArrayList<String>();
		args.add("-configure");
		// Fields 1 and 2 are optional and blank ones are dropped. So when only a mode is given, it
		// takes the filiere's place in the argument list.
		for (int i = 1; i <= 2; i++) {
			if (!getArgument(i).trim().isEmpty()) {
				args.add(getArgument(i));
			}
		}
		ParseConfigure parser = new ParseConfigure();
		parser.extractArgs(args);
		ConfigRessourceLecteur config = new ConfigRessourceLecteur();
		config.setLog(ServerCore.logfile);
		lstSend.add(config.runConfigure(parser).retour());
		return 0;
	}
}
