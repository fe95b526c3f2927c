/*
 * Named fields of a '|'-separated command frame, each with a flag telling whether it is required;
 * the shared instances are declared as constants.
 */
package melmevan.communication.protocole;

/**
 * Un champ d'une trame de commande "COMMANDE|champ|..." : son nom et s'il est obligatoire.
 */
public class FieldSegment {

	/**
	 * COMMAND is the only field declared here as required, and all the other constants are
	 * optional.
	 */
	public static final FieldSegment COMMAND = new FieldSegment("Commande", true);
	public static final FieldSegment LECTEUR = new FieldSegment("Lecteur", false);
	public static final FieldSegment CODEPIN = new FieldSegment("CodePorteur", false);
	public static final FieldSegment DATE = new FieldSegment("DateConsultation", false);
	public static final FieldSegment TYPEFACT = new FieldSegment("FactureACreer", false);
	public static final FieldSegment MODESECU = new FieldSegment("ModeSecurisation", false);
	public static final FieldSegment CONTROLE_FSV = new FieldSegment("ControleFSV", false);
	/**
	 * The three SITPS fields carry the logical situation number, the invoice number and the
	 * invoice key.
	 */
	public static final FieldSegment SITPS2 = new FieldSegment("NumLogiqueSituation", false);
	public static final FieldSegment SITPS8 = new FieldSegment("NumFacture", false);
	public static final FieldSegment SITPS9 = new FieldSegment("CleFacture", false);
	public static final FieldSegment RANG_LOT = new FieldSegment("RangLot", false);
	public static final FieldSegment DRE_NON_SECURISE = new FieldSegment("DRENonSecurise", false);
	public static final FieldSegment ASSERTION_SERVICE = new FieldSegment("ServiceVersionClient", false);
	public static final FieldSegment ASSERTION_ACTION = new FieldSegment("Action", false);

	private final String name;
	private final boolean obligatoire;

	/**
	 * The constructor is public, so fields other than the constants can be declared, and nothing
	 * checks that names are unique.
	 */
	public FieldSegment(String name, boolean obligatoire) {
		this.name = name;
		this.obligatoire = obligatoire;
	}

	public String getName() {
		return name;
	}

	public boolean isObligatoire() {
		return obligatoire;
	}
}
