/*
 * Stand-in for the SESAM-Vitale native stack: the JNI bridges of the ModSSV ini sections
 * [SSVJNI] [COMJNI] [STSJNI] [EnumSerial] [SRTJNI], the SSV/STS/SRT libraries behind them,
 * the card readers and the cards inserted in them.
 * Readers are folders of plain data files under the folder given to *_Call_InitLibraryPath
 * (stubs/native/lecteurs): vitale.txt, cps.txt, lecteur.txt (groups "NUM|field|..."),
 * cps_pin.txt, horloge.txt (clock offset in seconds), com.txt (serial port); a folder without
 * lecteur.txt is a serial port with nothing connected. chiffrement.txt (same folder as the
 * readers) holds the encryption data of the SSV library.
 * A resource name that galss.ini (beside the sesam.ini of params[7]) gives to a channel designates
 * the reader on that channel's port.
 * Zones use the SSVDataBlockSeq format: group id (2 bytes BE), length, fields (length + bytes).
 * Function name: params[2], else params[0]; PS resource params[8], reader params[9], PIN params[10].
 */
#include <jni.h>
#include <ctype.h>
#include <dirent.h>
#include <limits.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define OK 0
#define CPS_ABSENTE 0xF001
#define CODE_PIN_ERRONE 0xF003
#define VITALE_ABSENTE 0xF011
#define CONFIG_ERRONEE 0xF101
#define ENTREE_INVALIDE 0xF0FE
#define FONCTION_INCONNUE 0xF0FF
#define INSTANCE_INVALIDE 0xFFFF
#define VERSION "ssvstub 1.0"

typedef struct { unsigned char *p; size_t n, cap; } Buf;
typedef struct { Buf *z; int n; } Zones;

static char dirSSV[PATH_MAX];
static jlong handles[32];
static jlong lastHandle = 0;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void bufAdd(Buf *b, const void *src, size_t len) {
	if (b->n + len > b->cap) {
		b->cap = (b->n + len) * 2 + 64;
		b->p = realloc(b->p, b->cap);
	}
	if (len) memcpy(b->p + b->n, src, len);
	b->n += len;
}

static void bufLength(Buf *b, size_t lg) {
	unsigned char t[5];
	int n = 0;
	if (lg < 0x80) {
		t[0] = (unsigned char) lg;
		bufAdd(b, t, 1);
		return;
	}
	for (size_t v = lg; v; v >>= 8) n++;
	t[0] = 0x80 | n;
	for (int i = n; i > 0; i--, lg >>= 8) t[i] = (unsigned char) lg;
	bufAdd(b, t, n + 1);
}

/* Reads a length at *pos; -1 when it runs past end. */
static long readLength(const unsigned char *p, size_t *pos, size_t end) {
	if (*pos >= end) return -1;
	unsigned c = p[(*pos)++];
	if (c < 0x80) return c;
	int n = c & 0x7F;
	if (n > 4 || *pos + n > end) return -1;
	long lg = 0;
	while (n--) lg = (lg << 8) | p[(*pos)++];
	return lg;
}

static void zonesAdd(Zones *zs, Buf *b) {
	zs->z = realloc(zs->z, sizeof(Buf) * (zs->n + 1));
	zs->z[zs->n++] = *b;
	memset(b, 0, sizeof(Buf));
}

static void zonesFree(Zones *zs) {
	for (int i = 0; i < zs->n; i++) free(zs->z[i].p);
	free(zs->z);
	memset(zs, 0, sizeof(Zones));
}

/* Appends one group (one line "NUM|field|...") as a block to out. */
static void encodeLine(char *line, Buf *out) {
	Buf fields = {0};
	char *bar, *tok = strchr(line, '|');
	int id = atoi(line);
	while (tok) {
		tok++;
		bar = strchr(tok, '|');
		size_t len = bar ? (size_t) (bar - tok) : strlen(tok);
		if (len >= 2 && tok[0] == '\\' && tok[1] == 'x') {
			Buf bin = {0};
			for (size_t i = 2; i + 1 < len; i += 2) {
				char h[3] = { tok[i], tok[i + 1], 0 };
				unsigned char c = (unsigned char) strtol(h, NULL, 16);
				bufAdd(&bin, &c, 1);
			}
			bufLength(&fields, bin.n);
			bufAdd(&fields, bin.p, bin.n);
			free(bin.p);
		} else {
			bufLength(&fields, len);
			bufAdd(&fields, tok, len);
		}
		tok = bar;
	}
	unsigned char hd[2] = { (unsigned char) (id >> 8), (unsigned char) id };
	bufAdd(out, hd, 2);
	bufLength(out, fields.n);
	bufAdd(out, fields.p, fields.n);
	free(fields.p);
}

/* Groups of a card/reader file; one zone per group when multi, else all in out->z[0]. 0 if no file. */
static int readGroupFile(const char *path, Zones *out, int multi) {
	FILE *f = fopen(path, "r");
	if (!f) return 0;
	char line[8192];
	Buf b = {0};
	while (fgets(line, sizeof line, f)) {
		line[strcspn(line, "\r\n")] = 0;
		if (!isdigit((unsigned char) line[0])) continue;
		encodeLine(line, &b);
		if (multi) zonesAdd(out, &b);
	}
	fclose(f);
	if (!multi) {
		bufAdd(&b, "", 0);
		zonesAdd(out, &b);
	}
	return 1;
}

/* First line that is neither blank nor a "#" comment. */
static int readFirstLine(const char *path, char *dst, size_t size) {
	FILE *f = fopen(path, "r");
	if (!f) return 0;
	char line[4096];
	dst[0] = 0;
	while (fgets(line, sizeof line, f)) {
		line[strcspn(line, "\r\n")] = 0;
		if (line[0] && line[0] != '#') {
			snprintf(dst, size, "%s", line);
			break;
		}
	}
	fclose(f);
	return 1;
}

static int isDir(const char *path) {
	struct stat st;
	return stat(path, &st) == 0 && S_ISDIR(st.st_mode);
}

static int sameStr(const char *a, const char *b) { return strcmp(a, b) == 0; }

/* A reader answers when its folder holds lecteur.txt. */
static int isReader(const char *dir) {
	char path[PATH_MAX + 16];
	snprintf(path, sizeof path, "%s/lecteur.txt", dir);
	return access(path, R_OK) == 0;
}

/* Port of the galss.ini channel (beside the sesam.ini) having a LAD named res; -1 when none. */
static int galssPort(const char *sesam, const char *res) {
	char path[PATH_MAX + 16], line[1024];
	const char *sl = strrchr(sesam, '/');
	int idx[64] = {0}, canal = 0, lad = 0, found = 0, c, l;
	snprintf(path, sizeof path, "%.*sgalss.ini", sl ? (int) (sl - sesam + 1) : 0, sesam);
	FILE *f = *res ? fopen(path, "r") : NULL;
	if (!f) return -1;
	while (fgets(line, sizeof line, f)) {
		line[strcspn(line, "\r\n")] = 0;
		if (line[0] == '[') {
			lad = sscanf(line, "[CANAL%d.LAD%d]", &c, &l) == 2;
			canal = (lad || sscanf(line, "[CANAL%d]", &c) == 1) && c > 0 && c < 64 ? c : 0;
		} else if (canal && lad && strncmp(line, "NomLad=", 7) == 0 && sameStr(line + 7, res)) {
			found = canal;
		} else if (canal && !lad && strncmp(line, "Index=", 6) == 0) {
			idx[canal] = atoi(line + 6);
		}
	}
	fclose(f);
	return found ? idx[found] : -1;
}

/* Folder of the reader a resource name designates; 0 when no such reader. */
static int readerDir(const char *sesam, const char *res, char *dst) {
	int port = galssPort(sesam, res);
	if (port >= 0) {
		struct dirent **lst;
		char path[PATH_MAX + 300], com[32];
		int n = scandir(dirSSV, &lst, NULL, alphasort), ok = 0;
		for (int i = 0; i < n; i++) {
			snprintf(path, sizeof path, "%s/%s/com.txt", dirSSV, lst[i]->d_name);
			if (!ok && lst[i]->d_name[0] != '.' && readFirstLine(path, com, sizeof com) && atoi(com) == port) {
				snprintf(dst, PATH_MAX, "%s/%s", dirSSV, lst[i]->d_name);
				ok = isReader(dst);
			}
			free(lst[i]);
		}
		if (n >= 0) free(lst);
		return ok;
	}
	if (*res && !strchr(res, '/')) {
		snprintf(dst, PATH_MAX, "%s/%s", dirSSV, res);
		if (isDir(dst)) return isReader(dst);
	}
	const char *e = res + strlen(res);
	while (e > res && isdigit((unsigned char) e[-1])) e--;
	snprintf(dst, PATH_MAX, "%s/%d", dirSSV, *e ? atoi(e) : 1);
	return isDir(dst) && isReader(dst);
}

/* The CPS of reader resPS must be there and, when a PIN is given, accept it. */
static int checkCPS(const char *sesam, const char *resPS, const char *pin) {
	char dir[PATH_MAX], path[PATH_MAX + 16], cardPin[64];
	if (!readerDir(sesam, resPS, dir)) return CONFIG_ERRONEE;
	snprintf(path, sizeof path, "%s/cps.txt", dir);
	if (access(path, R_OK) != 0) return CPS_ABSENTE;
	snprintf(path, sizeof path, "%s/cps_pin.txt", dir);
	if (*pin && (!readFirstLine(path, cardPin, sizeof cardPin) || !sameStr(pin, cardPin))) return CODE_PIN_ERRONE;
	return OK;
}

static long clockOffset(const char *dir) {
	char path[PATH_MAX + 16], v[64];
	snprintf(path, sizeof path, "%s/horloge.txt", dir);
	return readFirstLine(path, v, sizeof v) ? atol(v) : 0;
}

static void readerDate(long offset, Buf *out) {
	char s[32];
	time_t t = time(NULL) + offset;
	struct tm tmv;
	localtime_r(&t, &tmv);
	strftime(s, sizeof s, "%Y%m%d%H%M%S", &tmv);
	bufAdd(out, s, 14);
}

/* Re-emits the groups of the input zones; ENTREE_INVALIDE when a zone is not a group sequence. */
static int echoGroups(Zones *in, Zones *out, int multi) {
	Buf b = {0};
	for (int z = 0; z < in->n; z++) {
		const unsigned char *p = in->z[z].p;
		size_t pos = 0, end = in->z[z].n;
		while (pos < end) {
			size_t start = pos;
			if (pos + 3 > end) { free(b.p); return ENTREE_INVALIDE; }
			pos += 2;
			long lg = readLength(p, &pos, end);
			if (lg < 0 || pos + lg > end) { free(b.p); return ENTREE_INVALIDE; }
			size_t fend = pos + lg;
			while (pos < fend) {
				long fl = readLength(p, &pos, fend);
				if (fl < 0 || pos + fl > fend) { free(b.p); return ENTREE_INVALIDE; }
				pos += fl;
			}
			bufAdd(&b, p + start, pos - start);
			if (multi) zonesAdd(out, &b);
		}
	}
	if (!multi) {
		bufAdd(&b, "", 0);
		zonesAdd(out, &b);
	}
	return OK;
}

/* Writes the groups of the input zones as "NUM|field|..." lines; a field that is not plain text as \x hex. */
static int writeGroupFile(const char *path, Zones *in) {
	Zones g = {0};
	int ret = echoGroups(in, &g, 1);
	FILE *f = ret == OK ? fopen(path, "w") : NULL;
	if (ret == OK && !f) ret = CONFIG_ERRONEE;
	for (int z = 0; f && z < g.n; z++) {
		const unsigned char *p = g.z[z].p;
		size_t pos = 2, end = g.z[z].n;
		readLength(p, &pos, end);
		fprintf(f, "%d", p[0] << 8 | p[1]);
		while (pos < end) {
			long lg = readLength(p, &pos, end);
			int texte = lg < 2 || p[pos] != '\\' || p[pos + 1] != 'x';
			for (long i = 0; i < lg; i++)
				if (p[pos + i] < 0x20 || p[pos + i] > 0x7E || p[pos + i] == '|') texte = 0;
			fputs(texte ? "|" : "|\\x", f);
			for (long i = 0; i < lg; i++) fprintf(f, texte ? "%c" : "%02X", p[pos + i]);
			pos += lg;
		}
		fputc('\n', f);
	}
	if (f) fclose(f);
	zonesFree(&g);
	return ret;
}

enum Kind { TRANSFERT, CARTE_PS, CARTE_VITALE, CONFIG, DATE_LIRE, DATE_MAJ, APPLI, CHIFFR_LIRE, CHIFFR_MAJ, VERSION_STS,
	ECHO, ECHO_PS };
static const struct { const char *name; enum Kind kind; } FONCTIONS[] = {
	{ "SSV_Transfert", TRANSFERT },
	{ "SSV_LireCartePS", CARTE_PS },
	{ "SSV_LireDroitsVitale", CARTE_VITALE },
	{ "SSV_LireConfig", CONFIG },
	{ "SSV_LireDateLecteur", DATE_LIRE },
	{ "SSV_MajDateLecteur", DATE_MAJ },
	{ "SSV_ChargerAppli", APPLI },
	{ "SSV_FormaterFactures", ECHO_PS },
	{ "SSV_SecuriserFacture", ECHO_PS },
	{ "SSV_FormaterLots", ECHO_PS },
	{ "SSV_FormaterFichierB2", ECHO_PS },
	{ "SSV_TraduireARL", ECHO_PS },
	{ "SSV_LireInfoChiffrement", CHIFFR_LIRE },
	{ "SSV_MajChiffrement", CHIFFR_MAJ },
	{ "STS_Assister", ECHO },
	{ "STS_Tarifer", ECHO },
	{ "STS_LireVersion", VERSION_STS },
	{ "SRT_Traiter", ECHO_PS },
};

static int findFonction(const char *name, const char *prefix) {
	for (size_t i = 0; i < sizeof FONCTIONS / sizeof FONCTIONS[0]; i++)
		if (sameStr(name, FONCTIONS[i].name) && strncmp(name, prefix, 4) == 0) return (int) i;
	return -1;
}

/* Runs the function named by params (see the contract); fills out. */
static int callFonction(const char *prefix, char **prm, int nprm, Zones *in, Zones *out) {
	const char *none = "";
	const char *fn2 = nprm > 2 ? prm[2] : none, *fn0 = nprm > 0 ? prm[0] : none;
	const char *sesam = nprm > 7 ? prm[7] : none, *resPS = nprm > 8 ? prm[8] : none, *resLec = nprm > 9 ? prm[9] : none, *pin = nprm > 10 ? prm[10] : none;
	int multi = nprm > 4 && sameStr(prm[4], "M");
	int f = findFonction(fn2, prefix);
	if (f < 0) f = findFonction(fn0, prefix);
	if (f < 0) return FONCTION_INCONNUE;
	char dir[PATH_MAX], path[PATH_MAX + 16];
	int ret;
	switch (FONCTIONS[f].kind) {
	case TRANSFERT: {
		Buf all = {0};
		for (int z = 0; z < in->n; z++) {
			Buf b = {0};
			bufAdd(multi ? &b : &all, in->z[z].p, in->z[z].n);
			if (multi) zonesAdd(out, &b);
		}
		if (!multi) {
			bufAdd(&all, "", 0);
			zonesAdd(out, &all);
		}
		return OK;
	}
	case CARTE_PS:
		if ((ret = checkCPS(sesam, *resPS ? resPS : resLec, pin)) != OK) return ret;
		readerDir(sesam, *resPS ? resPS : resLec, dir);
		snprintf(path, sizeof path, "%s/cps.txt", dir);
		return readGroupFile(path, out, multi) ? OK : CPS_ABSENTE;
	case CARTE_VITALE:
		/* the Vitale first, then the CPS when a PIN is given */
		if (!readerDir(sesam, resLec, dir)) return CONFIG_ERRONEE;
		snprintf(path, sizeof path, "%s/vitale.txt", dir);
		if (access(path, R_OK) != 0) return VITALE_ABSENTE;
		if (*pin && (ret = checkCPS(sesam, *resPS ? resPS : resLec, pin)) != OK) return ret;
		return readGroupFile(path, out, multi) ? OK : VITALE_ABSENTE;
	case CONFIG: {
		struct dirent **lst;
		int n = scandir(dirSSV, &lst, NULL, alphasort);
		Zones all = {0};
		for (int i = 0; i < n; i++) {
			snprintf(path, sizeof path, "%s/%s/lecteur.txt", dirSSV, lst[i]->d_name);
			if (lst[i]->d_name[0] != '.') readGroupFile(path, multi ? out : &all, multi);
			free(lst[i]);
		}
		if (n >= 0) free(lst);
		if (!multi) {
			Buf b = {0};
			for (int z = 0; z < all.n; z++) bufAdd(&b, all.z[z].p, all.z[z].n);
			bufAdd(&b, "", 0);
			zonesAdd(out, &b);
			zonesFree(&all);
		}
		return OK;
	}
	case DATE_LIRE:
	case DATE_MAJ: {
		if (!readerDir(sesam, *resLec ? resLec : resPS, dir)) return CONFIG_ERRONEE;
		long offset = clockOffset(dir);
		if (FONCTIONS[f].kind == DATE_MAJ) {
			struct tm tmv = {0};
			char d[15];
			if (in->n < 1 || in->z[0].n != 14) return ENTREE_INVALIDE;
			memcpy(d, in->z[0].p, 14);
			d[14] = 0;
			if (strspn(d, "0123456789") != 14 || sscanf(d, "%4d%2d%2d%2d%2d%2d", &tmv.tm_year, &tmv.tm_mon,
					&tmv.tm_mday, &tmv.tm_hour, &tmv.tm_min, &tmv.tm_sec) != 6) return ENTREE_INVALIDE;
			tmv.tm_year -= 1900;
			tmv.tm_mon -= 1;
			tmv.tm_isdst = -1;
			offset = (long) (mktime(&tmv) - time(NULL));
			snprintf(path, sizeof path, "%s/horloge.txt", dir);
			FILE *fo = fopen(path, "w");
			if (!fo) return CONFIG_ERRONEE;
			fprintf(fo, "%ld\n", offset);
			fclose(fo);
		}
		Buf b = {0};
		readerDate(offset, &b);
		zonesAdd(out, &b);
		return OK;
	}
	case APPLI: {
		/* The groups received are stored in the reader (appli.bin); the answer is what it holds. */
		if (!readerDir(sesam, *resLec ? resLec : resPS, dir)) return CONFIG_ERRONEE;
		snprintf(path, sizeof path, "%s/appli.bin", dir);
		if (in->n > 0) {
			Zones tmp = {0};
			FILE *fo = NULL;
			ret = echoGroups(in, &tmp, 0);
			if (ret == OK && !(fo = fopen(path, "wb"))) ret = CONFIG_ERRONEE;
			if (fo) {
				fwrite(tmp.z[0].p, 1, tmp.z[0].n, fo);
				fclose(fo);
			}
			zonesFree(&tmp);
			if (ret != OK) return ret;
		}
		Buf b = {0};
		FILE *fi = fopen(path, "rb");
		if (fi) {
			char c[4096];
			size_t k;
			while ((k = fread(c, 1, sizeof c, fi)) > 0) bufAdd(&b, c, k);
			fclose(fi);
		}
		zonesAdd(out, &b);
		return OK;
	}
	case CHIFFR_LIRE:
	case CHIFFR_MAJ:
		snprintf(path, sizeof path, "%s/chiffrement.txt", dirSSV);
		if (FONCTIONS[f].kind == CHIFFR_MAJ && (ret = writeGroupFile(path, in)) != OK) return ret;
		readGroupFile(path, out, multi);
		return OK;
	case VERSION_STS: {
		char line[64];
		Buf b = {0};
		snprintf(line, sizeof line, "904|%s", VERSION);
		encodeLine(line, &b);
		zonesAdd(out, &b);
		return OK;
	}
	case ECHO_PS:
		if (*resPS && (ret = checkCPS(sesam, resPS, pin)) != OK) return ret;
		/* fall through */
	case ECHO:
		return echoGroups(in, out, multi);
	}
	return FONCTION_INCONNUE;
}

/* ------------------------------------------------------------------ JNI glue */

static void throwNew(JNIEnv *env, const char *cls, const char *msg) {
	jclass c = (*env)->FindClass(env, cls);
	if (c) (*env)->ThrowNew(env, c, msg);
}

static void initPath(JNIEnv *env, jstring path, char *dst, const char *exc) {
	const char *p = path ? (*env)->GetStringUTFChars(env, path, NULL) : NULL;
	if (p && isDir(p)) {
		if (dst) snprintf(dst, PATH_MAX, "%s", p);
	} else {
		char msg[PATH_MAX + 64];
		snprintf(msg, sizeof msg, "Librairie introuvable : %s", p ? p : "(null)");
		throwNew(env, exc, msg);
	}
	if (p) (*env)->ReleaseStringUTFChars(env, path, p);
}

static jlong initLib(JNIEnv *env, jstring sesam, const char *exc) {
	const char *p = sesam ? (*env)->GetStringUTFChars(env, sesam, NULL) : NULL;
	jlong h = 0;
	if (p && access(p, R_OK) == 0) {
		pthread_mutex_lock(&lock);
		for (int i = 0; i < 32 && !h; i++)
			if (handles[i] == 0) h = handles[i] = ++lastHandle;
		pthread_mutex_unlock(&lock);
	}
	if (!h) {
		char msg[PATH_MAX + 64];
		snprintf(msg, sizeof msg, "Initialisation impossible, sesam.ini : %s", p ? p : "(null)");
		throwNew(env, exc, msg);
	}
	if (p) (*env)->ReleaseStringUTFChars(env, sesam, p);
	return h;
}

static int handleLive(jlong h, int release) {
	int live = 0;
	pthread_mutex_lock(&lock);
	for (int i = 0; i < 32; i++)
		if (h > 0 && handles[i] == h) {
			live = 1;
			if (release) handles[i] = 0;
		}
	pthread_mutex_unlock(&lock);
	return live;
}

static void readInput(JNIEnv *env, jobject memE, Zones *in) {
	if (!memE) return;
	jclass c = (*env)->GetObjectClass(env, memE);
	jint n = (*env)->GetIntField(env, memE, (*env)->GetFieldID(env, c, "nbZonesAllocated", "I"));
	jmethodID get = (*env)->GetMethodID(env, c, "getZone", "(I)[B");
	for (jint i = 0; i < n && !(*env)->ExceptionCheck(env); i++) {
		jbyteArray a = (*env)->CallObjectMethod(env, memE, get, i);
		Buf b = {0};
		if (a) {
			jsize len = (*env)->GetArrayLength(env, a);
			b.p = malloc(len + 1);
			b.n = b.cap = len;
			(*env)->GetByteArrayRegion(env, a, 0, len, (jbyte *) b.p);
			(*env)->DeleteLocalRef(env, a);
		}
		zonesAdd(in, &b);
	}
}

static void writeOutput(JNIEnv *env, jobject memS, Zones *out) {
	if (!memS || (*env)->ExceptionCheck(env)) return;
	jclass c = (*env)->GetObjectClass(env, memS);
	(*env)->CallIntMethod(env, memS, (*env)->GetMethodID(env, c, "detachAllZones", "()I"));
	jmethodID attach = (*env)->GetMethodID(env, c, "attachZone", "([B)I");
	for (int i = 0; i < out->n && !(*env)->ExceptionCheck(env); i++) {
		jbyteArray a = (*env)->NewByteArray(env, (jsize) out->z[i].n);
		(*env)->SetByteArrayRegion(env, a, 0, (jsize) out->z[i].n, (jbyte *) out->z[i].p);
		(*env)->CallIntMethod(env, memS, attach, a);
		(*env)->DeleteLocalRef(env, a);
	}
}

static jint callMem(JNIEnv *env, const char *prefix, jobject memE, jobject memS, jobjectArray params) {
	int n = params ? (*env)->GetArrayLength(env, params) : 0;
	char **prm = calloc(n + 1, sizeof(char *));
	for (int i = 0; i < n; i++) {
		jstring s = (*env)->GetObjectArrayElement(env, params, i);
		const char *u = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
		prm[i] = strdup(u ? u : "");
		if (u) (*env)->ReleaseStringUTFChars(env, s, u);
	}
	Zones in = {0}, out = {0};
	readInput(env, memE, &in);
	jint ret = callFonction(prefix, prm, n, &in, &out);
	if (ret == OK) writeOutput(env, memS, &out);
	else if (memS && !(*env)->ExceptionCheck(env)) {
		jclass c = (*env)->GetObjectClass(env, memS);
		(*env)->CallIntMethod(env, memS, (*env)->GetMethodID(env, c, "detachAllZones", "()I"));
	}
	zonesFree(&in);
	zonesFree(&out);
	for (int i = 0; i < n; i++) free(prm[i]);
	free(prm);
	return ret;
}

JNIEXPORT jshort JNICALL Java_melmevan_SSVFunction_SSVMemoryZoneNativeImplE_sizeOfAddress(JNIEnv *env, jclass c) {
	return (jshort) sizeof(void *);
}

JNIEXPORT jshort JNICALL Java_melmevan_SSVFunction_SSVMemoryZoneNativeImplE_sizeOfSizeT(JNIEnv *env, jclass c) {
	return (jshort) sizeof(size_t);
}

JNIEXPORT void JNICALL Java_melmevan_SSVFunction_SSVCallerNativeImpl_SSV_1Call_1InitLibraryPath(JNIEnv *env, jclass c, jstring path) {
	initPath(env, path, dirSSV, "melmevan/exception/SSVJNIException");
}

JNIEXPORT jshort JNICALL Java_melmevan_SSVFunction_SSVCallerNativeImpl_SSV_1ThrowJNIExceptionTest(JNIEnv *env, jobject o, jint i) {
	if (i != 0) {
		char msg[64];
		snprintf(msg, sizeof msg, "Test exception JNI : %d", (int) i);
		throwNew(env, "melmevan/exception/SSVJNIException", msg);
	}
	return 0;
}

JNIEXPORT jint JNICALL Java_melmevan_SSVFunction_SSVCallerNativeImpl_SSV_1Call_1Mem(JNIEnv *env, jobject o, jobject memE, jobject memS, jlong h, jobjectArray params) {
	if (!handleLive(h, 0)) return INSTANCE_INVALIDE;
	return callMem(env, "SSV_", memE, memS, params);
}

JNIEXPORT jlong JNICALL Java_melmevan_SSVFunction_SSVCallerNativeImpl_SSV_1Call_1InitLib(JNIEnv *env, jobject o, jstring sesam) {
	return initLib(env, sesam, "melmevan/exception/SSVJNIException");
}

JNIEXPORT jint JNICALL Java_melmevan_SSVFunction_SSVCallerNativeImpl_SSV_1Call_1TermLib(JNIEnv *env, jobject o, jlong h) {
	return handleLive(h, 1) ? OK : INSTANCE_INVALIDE;
}

JNIEXPORT void JNICALL Java_melmevan_STSFunction_STSCallerNativeImpl_STS_1Call_1InitLibraryPath(JNIEnv *env, jclass c, jstring path) {
	initPath(env, path, NULL, "melmevan/exception/STSJNIException");
}

JNIEXPORT jint JNICALL Java_melmevan_STSFunction_STSCallerNativeImpl_STS_1Call_1Mem(JNIEnv *env, jobject o, jobject memE, jobject memS, jobjectArray params) {
	return callMem(env, "STS_", memE, memS, params);
}

JNIEXPORT void JNICALL Java_melmevan_SRTFunction_SRTCallerNativeImpl_SRT_1Call_1InitLibraryPath(JNIEnv *env, jclass c, jstring path) {
	initPath(env, path, NULL, "melmevan/SRTFunction/exception/SRTJNIException");
}

JNIEXPORT jint JNICALL Java_melmevan_SRTFunction_SRTCallerNativeImpl_SRT_1Call_1Mem(JNIEnv *env, jobject o, jobject memE, jobject memS, jobject resultat, jlong h, jobjectArray params) {
	if (!handleLive(h, 0)) return INSTANCE_INVALIDE;
	return callMem(env, "SRT_", memE, memS, params);
}

JNIEXPORT jlong JNICALL Java_melmevan_SRTFunction_SRTCallerNativeImpl_SRT_1Call_1InitLib(JNIEnv *env, jobject o, jstring sesam) {
	return initLib(env, sesam, "melmevan/SRTFunction/exception/SRTJNIException");
}

JNIEXPORT jint JNICALL Java_melmevan_SRTFunction_SRTCallerNativeImpl_SRT_1Call_1TermLib(JNIEnv *env, jobject o, jlong h) {
	return handleLive(h, 1) ? OK : INSTANCE_INVALIDE;
}

/* Writes LecteurCOM.ini: the readers having a com.txt, in folder name order. */
JNIEXPORT jint JNICALL Java_melmevan_detection_COMNativeManager_create_1Lecteur_1COM_1Ini(JNIEnv *env, jobject o, jstring iniPath) {
	const char *p = (*env)->GetStringUTFChars(env, iniPath, NULL);
	FILE *f = fopen(p, "w");
	(*env)->ReleaseStringUTFChars(env, iniPath, p);
	if (!f) return -1;
	struct dirent **lst;
	int n = scandir(dirSSV, &lst, NULL, alphasort), nb = 0;
	char path[PATH_MAX + 300], com[32], sections[8192] = "";
	for (int i = 0; i < n; i++) {
		snprintf(path, sizeof path, "%s/%s/com.txt", dirSSV, lst[i]->d_name);
		if (lst[i]->d_name[0] != '.' && readFirstLine(path, com, sizeof com) && strlen(sections) < sizeof sections - 64) {
			nb++;
			snprintf(sections + strlen(sections), sizeof sections - strlen(sections), "\n[LECTEUR%d]\nCOM=%d\nConstructeur=\nTypeLecteur=\nNumSerie=\n", nb, atoi(com));
		}
		free(lst[i]);
	}
	if (n >= 0) free(lst);
	fprintf(f, "[CONFIG]\nNbLecteurs=%d\n%s", nb, sections);
	fclose(f);
	return nb;
}
