package melmevan.lecteur.serveur.traitement;

import melmevan.communication.LogString;
import melmevan.communication.protocole.FieldSegment;
import melmevan.util.ByteArray;

import java.util.ArrayList;
import java.util.Properties;
import java.util.TreeSet;

/**
 * SYSPROP : une trame "SYSPROP|cle|valeur" par propriete de la JVM, triees par cle.
 */
public class ComputeSysProp extends Compute {

	@Override
	public FieldSegment[] getFieldSegments() {
		return new FieldSegment[] { FieldSegment.COMMAND };
	}

	@Override
	protected int internalTraitement(ArrayList<ByteArray> lstSend) {
		Properties p = System.getProperties();
		for (String cle : new TreeSet<String>(p.stringPropertyNames())) {
			LogString ls = new LogString("SYSPROP");
			ls.append(cle);
			// a line break would end the frame on the wire
			ls.append(p.getProperty(cle).replace("\r", "\\r").replace("\n", "\\n"));
			lstSend.add(ls.getLogginByteArray());
		}
		return 0;
	}
}
