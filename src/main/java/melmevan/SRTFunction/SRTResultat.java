package melmevan.SRTFunction;

/**
 * Resultat d'un appel SRT passe a la librairie native (SRT_Call_Mem) ; les donnees produites
 * sont dans la zone de sortie.
 */
public class SRTResultat {
}
