/*
 * Declares five field segments: the command, the reader, and three named segments built inline
 * with their own boolean flags. internalTraitement reads none of them, adds nothing to lstSend,
 * and always returns 0.
 */
package melmevan.lecteur.serveur.traitement;

import melmevan.communication.protocole.FieldSegment;
import melmevan.exception.ExceptionMelmevan;
import melmevan.util.ByteArray;

import java.util.ArrayList;

public class ComputeMajCPS extends Compute {
	
	
	@Override
	public FieldSegment[] getFieldSegments() {
		return new FieldSegment[]{
				FieldSegment.COMMAND,
				FieldSegment.LECTEUR,
				new  FieldSegment("NumeroCarte"    ,true),
				new  FieldSegment("IdentifiantPorteurCarte" ,true),
				new FieldSegment("NomPrenom",false) 
		};
		}
	
		@Override
		protected int internalTraitement(ArrayList<ByteArray> lstSend) throws ExceptionMelmevan {
		return 0;
	}
		
		
		
}
