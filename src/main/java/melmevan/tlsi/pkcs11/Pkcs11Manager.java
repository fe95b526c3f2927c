package melmevan.tlsi.pkcs11;

import melmevan.exception.ExceptionMelmevan;
import melmevan.exception.FatalException;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Librairie cryptographique CPS (PKCS#11) chargee par le support PKCS#11 du JDK
 * (module jdk.crypto.cryptoki, paquet sun.security.pkcs11.wrapper, a exporter au lancement :
 * --add-exports jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED).
 * Chaque jeton present est un lecteur PC/SC contenant une carte.
 */
public class Pkcs11Manager {
	private static final String WRAPPER = "sun.security.pkcs11.wrapper.";
	private static final long CKF_TOKEN_INITIALIZED = 0x400L;
	private static final long CKF_SERIAL_SESSION = 0x4L;
	private static final long CKA_CLASS = 0x0L;
	private static final long CKA_VALUE = 0x11L;
	private static final long CKO_CERTIFICATE = 0x1L;

	private final String library;
	private Object p11;

	public Pkcs11Manager(String library) {
		this.library = library;
	}

	/**
	 * Jeton d'un emplacement : nom du lecteur (label du jeton), numero de serie et certificat (DER)
	 * de la carte, null sans certificat.
	 */
	public static class Token {
		public final long slot;
		public final String label;
		public final String numeroSerie;
		public final byte[] certificat;

		Token(long slot, String label, String numeroSerie, byte[] certificat) {
			this.slot = slot;
			this.label = label;
			this.numeroSerie = numeroSerie;
			this.certificat = certificat;
		}
	}

	/**
	 * Ouvre la librairie a la premiere utilisation. Le JDK ne l'initialise (C_Initialize) qu'une
	 * fois par processus et garde le module : apres close() la reouverture le reprend.
	 */
	private synchronized Object open() throws ExceptionMelmevan {
		if (p11 == null) {
			try {
				Class<?> cls = Class.forName(WRAPPER + "PKCS11");
				Class<?> initArgs = Class.forName(WRAPPER + "CK_C_INITIALIZE_ARGS");
				p11 = cls.getMethod("getInstance", String.class, String.class, initArgs, boolean.class)
						.invoke(null, library, "C_GetFunctionList", null, false);
			} catch (InvocationTargetException e) {
				throw new FatalException("Cryptolib " + library + " : chargement impossible", e.getCause());
			} catch (Exception e) {
				throw new FatalException("Cryptolib " + library + " : chargement impossible", e);
			}
		}
		return p11;
	}

	private static Object call(Object lib, String name, Class<?>[] types, Object... args) throws ExceptionMelmevan {
		try {
			return Class.forName(WRAPPER + "PKCS11").getMethod(name, types).invoke(lib, args);
		} catch (InvocationTargetException e) {
			throw new FatalException("Cryptolib : " + name, e.getCause());
		} catch (Exception e) {
			throw new FatalException("Cryptolib : " + name, e);
		}
	}

	private static Object field(Object o, String name) throws ReflectiveOperationException {
		return o.getClass().getField(name).get(o);
	}

	/**
	 * Liste les jetons initialises, dans l'ordre des noms de lecteur, avec le premier certificat
	 * de chacun (objet public, lu sans code porteur).
	 */
	public synchronized List<Token> listeTokens() throws ExceptionMelmevan {
		Object lib = open();
		List<Token> tokens = new ArrayList<Token>();
		long[] slots = (long[]) call(lib, "C_GetSlotList", new Class<?>[] { boolean.class }, true);
		try {
			for (long slot : slots) {
				Object info = call(lib, "C_GetTokenInfo", new Class<?>[] { long.class }, slot);
				if ((((Long) field(info, "flags")).longValue() & CKF_TOKEN_INITIALIZED) == 0) {
					continue;
				}
				String label = new String((char[]) field(info, "label")).trim();
				String serie = new String((char[]) field(info, "serialNumber")).trim();
				tokens.add(new Token(slot, label, serie, lireCertificat(lib, slot)));
			}
		} catch (ReflectiveOperationException e) {
			throw new FatalException("Cryptolib : lecture des jetons", e);
		}
		tokens.sort(Comparator.comparing((Token t) -> t.label));
		return tokens;
	}

	private byte[] lireCertificat(Object lib, long slot) throws ExceptionMelmevan, ReflectiveOperationException {
		Class<?> attrCls = Class.forName(WRAPPER + "CK_ATTRIBUTE");
		Class<?> attrArray = Array.newInstance(attrCls, 0).getClass();
		long session = (Long) call(lib, "C_OpenSession", new Class<?>[] { long.class, long.class, Object.class,
				Class.forName(WRAPPER + "CK_NOTIFY") }, slot, CKF_SERIAL_SESSION, null, null);
		try {
			Object filtre = Array.newInstance(attrCls, 1);
			Array.set(filtre, 0, attrCls.getConstructor(long.class, long.class).newInstance(CKA_CLASS, CKO_CERTIFICATE));
			call(lib, "C_FindObjectsInit", new Class<?>[] { long.class, attrArray }, session, filtre);
			long[] objets = (long[]) call(lib, "C_FindObjects", new Class<?>[] { long.class, long.class }, session, 1L);
			call(lib, "C_FindObjectsFinal", new Class<?>[] { long.class }, session);
			if (objets.length == 0) {
				return null;
			}
			Object valeur = Array.newInstance(attrCls, 1);
			Array.set(valeur, 0, attrCls.getConstructor(long.class).newInstance(CKA_VALUE));
			call(lib, "C_GetAttributeValue", new Class<?>[] { long.class, long.class, attrArray }, session, objets[0], valeur);
			return (byte[]) field(Array.get(valeur, 0), "pValue");
		} finally {
			call(lib, "C_CloseSession", new Class<?>[] { long.class }, session);
		}
	}

	/**
	 * Libere la librairie ; le prochain appel la reprend.
	 */
	public synchronized void close() throws ExceptionMelmevan {
		p11 = null;
	}
}
