package melmevan.filemanager.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Lie un champ a un fichier INI (voir IniFile).
 * <ul>
 * <li>CLE : value = nom de la cle dans la section de l'objet, ou "SECTION::cle". Types : String,
 * int, long, boolean et leurs tableaux (valeurs separees par ',').</li>
 * <li>SECTION : value = nom de la section, liee a un objet de la classe du champ (constructeur sans
 * argument). Dans un objet de section, un nom commencant par '.' est ajoute au nom de la section
 * englobante ("CANAL1" + ".LAD" = "CANAL1.LAD"). Un tableau d'objets lie les sections value+premier,
 * value+premier+1, ... presentes a la suite ; il est ecrit a sa longueur courante.</li>
 * </ul>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface BindingIni {

	public enum Category {
		SECTION, CLE
	}

	String value();

	Category type() default Category.CLE;

	/** Cle obligatoire : son absence est une erreur de lecture. */
	boolean requis() default false;

	/** Indice de la premiere section d'un tableau de sections. */
	int premier() default 1;
}
