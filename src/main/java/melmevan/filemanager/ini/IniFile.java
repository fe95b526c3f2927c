package melmevan.filemanager.ini;

import melmevan.exception.ExceptionMelmevan;
import melmevan.exception.FileException;
import melmevan.exception.ReadException;
import melmevan.filemanager.Conversion;
import melmevan.filemanager.TypeFile;
import melmevan.filemanager.adapter.Accesseur;
import melmevan.filemanager.annotation.BindingIni;
import melmevan.filemanager.annotation.BindingIni.Category;
import melmevan.filemanager.annotation.Context;
import melmevan.filemanager.annotation.DefaultValue;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Fichier INI lie a un objet T par les annotations BindingIni, Context et DefaultValue.
 * Le contenu garde l'ordre, les commentaires et les cles inconnues du fichier : seules les valeurs
 * modifiees sont reecrites. Sections et cles sont comparees sans tenir compte de la casse.
 */
public class IniFile<T> {
	private static final String SEP_SECTION = "::";

	private final Accesseur accesseur;
	private final Class<T> clazz;
	/** La premiere section (nom null) porte les lignes placees avant le premier en-tete. */
	private final List<Section> sections = new ArrayList<Section>();
	private String finLigne = System.lineSeparator();
	private T data = null;

	public IniFile(Accesseur accesseur, Class<T> clazz) {
		this.accesseur = accesseur;
		this.clazz = clazz;
		sections.add(new Section(null));
	}

	public Accesseur getAccesseur() {
		return accesseur;
	}

	/**
	 * Lit le fichier puis reconstruit l'objet lie.
	 */
	public void readFile() throws ExceptionMelmevan {
		String texte;
		try {
			texte = new String(accesseur.lire(), StandardCharsets.ISO_8859_1);
		} catch (IOException e) {
			throw new ReadException("Lecture " + accesseur.getName(), e, TypeFile.INI);
		}
		finLigne = texte.contains("\r\n") ? "\r\n" : "\n";
		sections.clear();
		Section courante = new Section(null);
		sections.add(courante);
		for (String ligne : texte.split("\r?\n", -1)) {
			String t = ligne.trim();
			if (t.startsWith("[") && t.endsWith("]")) {
				courante = new Section(t.substring(1, t.length() - 1).trim());
				sections.add(courante);
			} else {
				courante.lignes.add(new Ligne(ligne));
			}
		}
		// split laisse une ligne vide apres le dernier saut de ligne
		List<Ligne> fin = courante.lignes;
		if (!fin.isEmpty() && fin.get(fin.size() - 1).brut.isEmpty()) {
			fin.remove(fin.size() - 1);
		}
		resetData();
	}

	/**
	 * Reconstruit l'objet lie a partir du contenu lu.
	 */
	public void resetData() throws ExceptionMelmevan {
		T obj = creer(clazz);
		lier(obj, null, true);
		data = obj;
	}

	/**
	 * Objet lie ; sans lecture, un objet neuf portant les valeurs par defaut.
	 */
	public T getData() {
		if (data == null) {
			T obj = creer(clazz);
			try {
				lier(obj, null, false);
			} catch (ExceptionMelmevan e) {
				ExceptionMelmevan.ignore(e, "IniFile.getData " + accesseur.getName());
			}
			data = obj;
		}
		return data;
	}

	/**
	 * Recopie les valeurs de l'objet lie dans le contenu, pour qu'une ecriture les enregistre.
	 */
	public void synchronizeFromData() throws IllegalAccessException {
		ecrireObjet(getData(), null);
	}

	public void writeFile() throws ExceptionMelmevan {
		StringBuilder sb = new StringBuilder();
		for (Section s : sections) {
			if (s.nom != null) {
				sb.append('[').append(s.nom).append(']').append(finLigne);
			}
			for (Ligne l : s.lignes) {
				sb.append(l.brut).append(finLigne);
			}
		}
		try {
			accesseur.ecrire(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
		} catch (IOException e) {
			throw new FileException("Ecriture " + accesseur.getName(), e, TypeFile.INI);
		}
	}

	private static <C> C creer(Class<C> c) {
		try {
			java.lang.reflect.Constructor<C> ctor = c.getDeclaredConstructor();
			ctor.setAccessible(true);
			return ctor.newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Classe INI sans constructeur sans argument : " + c.getName(), e);
		}
	}

	private static List<Field> champs(Class<?> c) {
		List<Field> l = new ArrayList<Field>();
		for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
			for (Field f : k.getDeclaredFields()) {
				if (!Modifier.isStatic(f.getModifiers())) {
					f.setAccessible(true);
					l.add(f);
				}
			}
		}
		return l;
	}

	/** Nom de section d'un champ SECTION, relatif a la section englobante s'il commence par '.'. */
	private static String nomSection(BindingIni b, String englobante) {
		String v = b.value();
		return v.startsWith(".") && englobante != null ? englobante + v : v;
	}

	/** {section, cle} d'un champ CLE. */
	private static String[] nomCle(BindingIni b, String englobante) {
		String v = b.value();
		int i = v.indexOf(SEP_SECTION);
		if (i >= 0) {
			return new String[] { v.substring(0, i), v.substring(i + SEP_SECTION.length()) };
		}
		return new String[] { englobante, v };
	}

	/**
	 * Remplit obj depuis la section nomSection ; strict : une cle requise absente ou une valeur
	 * illisible est une erreur.
	 */
	private void lier(Object obj, String nomSection, boolean strict) throws ExceptionMelmevan {
		for (Field f : champs(obj.getClass())) {
			try {
				if (f.isAnnotationPresent(Context.class)) {
					f.set(obj, nomSection);
				}
				BindingIni b = f.getAnnotation(BindingIni.class);
				if (b == null) {
					continue;
				}
				if (b.type() == Category.SECTION) {
					String nom = nomSection(b, nomSection);
					if (f.getType().isArray()) {
						Class<?> ct = f.getType().getComponentType();
						List<Object> elems = new ArrayList<Object>();
						for (int i = b.premier(); trouver(nom + i) != null; i++) {
							Object e = creer(ct);
							lier(e, nom + i, strict);
							elems.add(e);
						}
						Object tab = Array.newInstance(ct, elems.size());
						for (int i = 0; i < elems.size(); i++) {
							Array.set(tab, i, elems.get(i));
						}
						f.set(obj, tab);
					} else {
						Object e = creer(f.getType());
						lier(e, nom, strict);
						f.set(obj, e);
					}
					continue;
				}
				String[] sc = nomCle(b, nomSection);
				String valeur = lireValeur(sc[0], sc[1]);
				DefaultValue dv = f.getAnnotation(DefaultValue.class);
				if (valeur == null && dv != null) {
					valeur = dv.value();
				}
				if (valeur == null) {
					if (b.requis() && strict) {
						throw new ReadException("Cle obligatoire absente : [" + sc[0] + "] " + sc[1], null, TypeFile.INI);
					}
					continue;
				}
				try {
					f.set(obj, Conversion.convertir(valeur, f.getType()));
				} catch (IllegalArgumentException e) {
					if (strict) {
						throw new ReadException("Valeur invalide : [" + sc[0] + "] " + sc[1] + "=" + valeur, e, TypeFile.INI);
					}
				}
			} catch (IllegalAccessException e) {
				throw new ReadException("Champ " + f.getName() + " inaccessible", e, TypeFile.INI);
			}
		}
	}

	private void ecrireObjet(Object obj, String nomSection) throws IllegalAccessException {
		for (Field f : champs(obj.getClass())) {
			BindingIni b = f.getAnnotation(BindingIni.class);
			if (b == null) {
				continue;
			}
			Object valeur = f.get(obj);
			if (b.type() == Category.SECTION) {
				String nom = nomSection(b, nomSection);
				if (f.getType().isArray()) {
					int n = valeur == null ? 0 : Array.getLength(valeur);
					for (int i = 0; i < n; i++) {
						if (Array.get(valeur, i) != null) {
							ecrireObjet(Array.get(valeur, i), nom + (b.premier() + i));
						}
					}
					// les sections au-dela de la longueur courante sont retirees
					for (int i = b.premier() + n; trouver(nom + i) != null; i++) {
						supprimer(nom + i);
					}
				} else if (valeur != null) {
					ecrireObjet(valeur, nom);
				}
				continue;
			}
			if (valeur == null) {
				continue;
			}
			String[] sc = nomCle(b, nomSection);
			String texte = Conversion.formater(valeur);
			String ancien = lireValeur(sc[0], sc[1]);
			if (ancien == null) {
				DefaultValue dv = f.getAnnotation(DefaultValue.class);
				if (!texte.isEmpty() && (dv == null || !memeValeur(dv.value(), texte, f.getType()))) {
					ajouter(sc[0], sc[1], texte);
				}
			} else if (!memeValeur(ancien, texte, f.getType())) {
				modifier(sc[0], sc[1], texte);
			}
		}
	}

	/** Une valeur du fichier qui se lit comme la valeur du champ est gardee telle quelle. */
	private static boolean memeValeur(String texteFichier, String texte, Class<?> type) {
		try {
			return Conversion.formater(Conversion.convertir(texteFichier, type)).equals(texte);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	private Section trouver(String nom) {
		for (Section s : sections) {
			if (nom == null ? s.nom == null : nom.equalsIgnoreCase(s.nom)) {
				return s;
			}
		}
		return null;
	}

	/** Retire la section et ses sous-sections ("nom.xxx"). */
	private void supprimer(String nom) {
		String prefixe = nom.toLowerCase() + ".";
		sections.removeIf(s -> s.nom != null && (s.nom.equalsIgnoreCase(nom) || s.nom.toLowerCase().startsWith(prefixe)));
	}

	private String lireValeur(String section, String cle) {
		Section s = trouver(section);
		Ligne l = s == null ? null : s.ligne(cle);
		return l == null ? null : l.valeur;
	}

	private void modifier(String section, String cle, String valeur) {
		trouver(section).ligne(cle).changer(valeur);
	}

	/** Ajoute la cle en fin de section (avant les lignes vides), ou une nouvelle section en fin de fichier. */
	private void ajouter(String section, String cle, String valeur) {
		Section s = trouver(section);
		if (s == null) {
			List<Ligne> fin = sections.get(sections.size() - 1).lignes;
			if (!fin.isEmpty() && !fin.get(fin.size() - 1).brut.trim().isEmpty()) {
				fin.add(new Ligne(""));
			}
			s = new Section(section);
			sections.add(s);
		}
		int pos = s.lignes.size();
		while (pos > 0 && s.lignes.get(pos - 1).brut.trim().isEmpty()) {
			pos--;
		}
		Ligne l = new Ligne(cle + "=");
		l.changer(valeur);
		s.lignes.add(pos, l);
	}

	private static class Section {
		final String nom;
		final List<Ligne> lignes = new ArrayList<Ligne>();

		Section(String nom) {
			this.nom = nom;
		}

		Ligne ligne(String cle) {
			for (Ligne l : lignes) {
				if (l.cle != null && l.cle.equalsIgnoreCase(cle)) {
					return l;
				}
			}
			return null;
		}
	}

	/** Ligne du fichier : cle=valeur, ou commentaire / ligne vide (cle null). */
	private static class Ligne {
		String brut;
		final String cle;
		String valeur;

		Ligne(String brut) {
			this.brut = brut;
			String t = brut.trim();
			int eq = t.indexOf('=');
			if (eq > 0 && !t.startsWith(";") && !t.startsWith("#")) {
				cle = t.substring(0, eq).trim();
				valeur = t.substring(eq + 1).trim();
			} else {
				cle = null;
			}
		}

		void changer(String v) {
			valeur = v;
			brut = cle + "=" + v;
		}
	}
}
