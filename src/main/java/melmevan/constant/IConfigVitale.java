package melmevan.constant;

/**
 * Marque les classes qui travaillent avec la configuration Vitale du module (client de bureau,
 * adaptateur du service INS).
 */
public interface IConfigVitale {
}
