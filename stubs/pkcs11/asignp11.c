/*
 * Stand-in for the card middleware "asignp11": a PKCS#11 module (libasignp11.so) with two PIN-pad
 * card readers and their cards, kept in files. OpenSSL's libcrypto does the RSA signing.
 * The vendor functions C_Register, C_CardTransmit and C_Reset are in vendor.c.
 *
 * State: everything lives under $ASIGNP11_HOME (when unset: <directory of this library>/../standin,
 * i.e. target/standin beside target/native). Made by `make -C stubs/pkcs11` through
 * stubs/pki/make-pki.sh and stubs/pkcs11/make-cards.sh.
 *
 *   pki/                  the test PKI (see stubs/pki/make-pki.sh)
 *   reader0, reader1      name of the card in reader (slot) 0 / 1; a missing or empty file is an
 *                         empty reader. reader0 holds "ro"; `stubs/bin/card insert NAME` writes reader1.
 *   pin-fail              "wrong" or "blocked": the next PIN entry on the PIN pad (C_Login,
 *                         C_SetPIN, a CKA_SECONDARY_AUTH write) fails with CKR_PIN_INCORRECT (0xA0)
 *                         or CKR_PIN_LOCKED (0xA4); the file is removed then.
 *   cards/<NAME>/token    key=value lines: label, manufacturer, model, serial (token info) and, for
 *                         ACOS-EPA, register=<40 hex digits>, the C_Register step-0 output
 *                         (id_icc 8 | epa_cardnr 8 | epa_blz 3 | ver_app 1).
 *   cards/<NAME>/objects/<N>
 *                         one object each, N = 1, 2, ... (handle = (slot+1)<<16 | N, stable while the
 *                         card stays in): key=value lines
 *                           class=certificate|data|public_key|private_key
 *                           label=C.CH.SIG     id=<hex CKA_ID>
 *                           key=<PEM file in the card directory> (keys: modulus, exponent, signing)
 *                           file=<path under ef/> CKA_VALUE is that chip file (certificate: cut at
 *                                its DER end), else objects/<N>.value holds CKA_VALUE
 *                           df=<DF path under ef/> the DF whose key an APDU may read (vendor.c)
 *                         Certificate and data objects with an empty or missing value are not on
 *                         the card (a blank card before its activation writes them).
 *   cards/<NAME>/ef/3F00/...
 *                         chip files of cards that answer APDUs (CardOS 5.3, ACOS-ID): directories
 *                         are DFs (3F00/DF01), files are EFs (3F00/2F02), record EFs are one file
 *                         per record (3F00/0032.1; short EF id 1D record 3: 3F00/SFI1D.3).
 *
 * Behaviour: login needs no PIN (PIN pad) and is token-wide; it ends with C_Logout or when the
 * last session of the slot closes. All objects are visible without login. Signing (CKM_RSA_PKCS,
 * length query with a NULL buffer) and created or destroyed objects need a login; a CKA_VALUE
 * write without one runs the PIN-pad entry for it (as the middleware asks for the PIN itself);
 * writes and created or destroyed objects need a read/write session and go to the card's files
 * at once. Writing CKA_SECONDARY_AUTH to a private key is the PIN-pad dialogue of a PIN change or
 * first PIN set.
 * C_WaitForSlotEvent reports a reader whose card name changed since C_Initialize or since its last
 * report; CKF_DONT_BLOCK gives CKR_NO_EVENT when nothing changed.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <libgen.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#include <openssl/rsa.h>

#include "asignp11.h"

#define MAX_SESSIONS 64

typedef struct {
	int used;
	int slot;
	unsigned gen;              /* card generation of the slot when opened */
	CK_FLAGS flags;
	CK_OBJECT_HANDLE *found;   /* find operation */
	CK_ULONG nfound, pos;
	int finding;
	CK_OBJECT_HANDLE sign_key; /* sign operation, 0: none */
} session_t;

char sa_home[PATH_MAX];
static pthread_mutex_t mtx = PTHREAD_MUTEX_INITIALIZER;
static int initialized;
static sa_card *cards[SA_SLOTS];
static unsigned gens[SA_SLOTS];
static char reported[SA_SLOTS][64];
static session_t sessions[MAX_SESSIONS];

void sa_lock(void)
{
	pthread_mutex_lock(&mtx);
}

void sa_unlock(void)
{
	pthread_mutex_unlock(&mtx);
}

static void pad(unsigned char *dst, size_t n, const char *s)
{
	size_t l = strlen(s);
	memset(dst, ' ', n);
	memcpy(dst, s, l < n ? l : n);
}

/* Card name in reader slot, "" when empty. */
static void reader_name(int slot, char *name, size_t cap)
{
	char path[PATH_MAX + 16];
	name[0] = 0;
	snprintf(path, sizeof path, "%s/reader%d", sa_home, slot);
	FILE *f = fopen(path, "r");
	if (!f)
		return;
	if (!fgets(name, (int)cap, f))
		name[0] = 0;
	fclose(f);
	name[strcspn(name, "\r\n \t")] = 0;
}

/* The card in slot, reloaded when the reader's card changed; NULL if none. */
static sa_card *slot_card(int slot)
{
	char name[64];
	reader_name(slot, name, sizeof name);
	if (cards[slot] && !strcmp(cards[slot]->name, name))
		return cards[slot];
	if (cards[slot] || name[0])
		gens[slot]++;
	sa_card_free(cards[slot]);
	cards[slot] = name[0] ? sa_card_load(name) : NULL;
	return cards[slot];
}

static session_t *get_session(CK_SESSION_HANDLE h)
{
	if (h < 1 || h > MAX_SESSIONS || !sessions[h - 1].used)
		return NULL;
	return &sessions[h - 1];
}

sa_card *sa_session_card(CK_SESSION_HANDLE h, int *slot, CK_RV *rv)
{
	*rv = CKR_OK;
	if (!initialized) {
		*rv = CKR_CRYPTOKI_NOT_INITIALIZED;
		return NULL;
	}
	session_t *s = get_session(h);
	if (!s) {
		*rv = CKR_SESSION_HANDLE_INVALID;
		return NULL;
	}
	sa_card *c = slot_card(s->slot);
	if (!c || s->gen != gens[s->slot]) {
		*rv = CKR_DEVICE_REMOVED;
		return NULL;
	}
	if (slot)
		*slot = s->slot;
	return c;
}

CK_RV sa_pin_entry(void)
{
	char path[PATH_MAX + 16], what[32] = "";
	snprintf(path, sizeof path, "%s/pin-fail", sa_home);
	FILE *f = fopen(path, "r");
	if (!f)
		return CKR_OK;
	if (!fgets(what, sizeof what, f))
		what[0] = 0;
	fclose(f);
	unlink(path);
	return strncmp(what, "blocked", 7) ? CKR_PIN_INCORRECT : CKR_PIN_LOCKED;
}

static void end_find(session_t *s)
{
	free(s->found);
	s->found = NULL;
	s->nfound = s->pos = 0;
	s->finding = 0;
}

static void close_session(session_t *s)
{
	int slot = s->slot;
	end_find(s);
	memset(s, 0, sizeof *s);
	for (int i = 0; i < MAX_SESSIONS; i++)
		if (sessions[i].used && sessions[i].slot == slot)
			return;
	if (cards[slot])
		cards[slot]->logged_in = 0;
}

/* Session and its card for an operation; returns with the lock held only on CKR_OK. */
static CK_RV enter(CK_SESSION_HANDLE h, session_t **s, sa_card **c)
{
	CK_RV rv;
	sa_lock();
	*s = get_session(h);
	*c = sa_session_card(h, NULL, &rv);
	if (!*c) {
		sa_unlock();
		return rv;
	}
	return CKR_OK;
}

static sa_obj *handle_obj(session_t *s, sa_card *c, CK_OBJECT_HANDLE h)
{
	if ((int)(h >> 16) != s->slot + 1)
		return NULL;
	sa_obj *o = sa_obj_find_num(c, (int)(h & 0xFFFF));
	return o && sa_obj_visible(c, o) ? o : NULL;
}

/* ---------------------------------------------------------------- general */

CK_RV C_Initialize(CK_VOID_PTR pInitArgs)
{
	(void)pInitArgs;
	sa_lock();
	if (initialized) {
		sa_unlock();
		return CKR_CRYPTOKI_ALREADY_INITIALIZED;
	}
	const char *home = getenv("ASIGNP11_HOME");
	if (home && *home) {
		snprintf(sa_home, sizeof sa_home, "%s", home);
	} else {
		Dl_info info;
		char lib[PATH_MAX];
		if (!dladdr((void *)C_Initialize, &info) || !info.dli_fname) {
			sa_unlock();
			return CKR_GENERAL_ERROR;
		}
		snprintf(lib, sizeof lib, "%s", info.dli_fname);
		snprintf(sa_home, sizeof sa_home, "%s/../standin", dirname(lib));
	}
	for (int i = 0; i < SA_SLOTS; i++)
		reader_name(i, reported[i], sizeof reported[i]);
	initialized = 1;
	sa_unlock();
	return CKR_OK;
}

CK_RV C_Finalize(CK_VOID_PTR pReserved)
{
	(void)pReserved;
	sa_lock();
	if (!initialized) {
		sa_unlock();
		return CKR_CRYPTOKI_NOT_INITIALIZED;
	}
	for (int i = 0; i < MAX_SESSIONS; i++)
		if (sessions[i].used)
			close_session(&sessions[i]);
	for (int i = 0; i < SA_SLOTS; i++) {
		sa_card_free(cards[i]);
		cards[i] = NULL;
	}
	initialized = 0;
	sa_unlock();
	return CKR_OK;
}

CK_RV C_GetInfo(CK_INFO_PTR pInfo)
{
	if (!initialized)
		return CKR_CRYPTOKI_NOT_INITIALIZED;
	if (!pInfo)
		return CKR_ARGUMENTS_BAD;
	memset(pInfo, 0, sizeof *pInfo);
	pInfo->cryptokiVersion.major = 2;
	pInfo->cryptokiVersion.minor = 20;
	pad(pInfo->manufacturerID, sizeof pInfo->manufacturerID, "Stand-in");
	pad(pInfo->libraryDescription, sizeof pInfo->libraryDescription, "asignp11 stand-in module");
	pInfo->libraryVersion.major = 13;
	pInfo->libraryVersion.minor = 0;
	return CKR_OK;
}

/* ---------------------------------------------------------------- slots and tokens */

CK_RV C_GetSlotList(CK_BBOOL tokenPresent, CK_SLOT_ID_PTR pSlotList, CK_ULONG_PTR pulCount)
{
	if (!pulCount)
		return CKR_ARGUMENTS_BAD;
	sa_lock();
	if (!initialized) {
		sa_unlock();
		return CKR_CRYPTOKI_NOT_INITIALIZED;
	}
	CK_SLOT_ID list[SA_SLOTS];
	CK_ULONG n = 0;
	for (int i = 0; i < SA_SLOTS; i++)
		if (!tokenPresent || slot_card(i))
			list[n++] = i;
	sa_unlock();
	CK_RV rv = CKR_OK;
	if (pSlotList) {
		if (*pulCount < n)
			rv = CKR_BUFFER_TOO_SMALL;
		else
			memcpy(pSlotList, list, n * sizeof list[0]);
	}
	*pulCount = n;
	return rv;
}

CK_RV C_GetSlotInfo(CK_SLOT_ID slotID, CK_SLOT_INFO_PTR pInfo)
{
	if (!initialized)
		return CKR_CRYPTOKI_NOT_INITIALIZED;
	if (slotID >= SA_SLOTS)
		return CKR_SLOT_ID_INVALID;
	if (!pInfo)
		return CKR_ARGUMENTS_BAD;
	char desc[64];
	snprintf(desc, sizeof desc, "Stand-in PIN pad reader %lu", (unsigned long)slotID);
	memset(pInfo, 0, sizeof *pInfo);
	pad(pInfo->slotDescription, sizeof pInfo->slotDescription, desc);
	pad(pInfo->manufacturerID, sizeof pInfo->manufacturerID, "Stand-in");
	sa_lock();
	pInfo->flags = CKF_HW_SLOT | CKF_REMOVABLE_DEVICE | (slot_card((int)slotID) ? CKF_TOKEN_PRESENT : 0);
	sa_unlock();
	pInfo->hardwareVersion.major = 1;
	pInfo->firmwareVersion.major = 1;
	return CKR_OK;
}

CK_RV C_GetTokenInfo(CK_SLOT_ID slotID, CK_TOKEN_INFO_PTR pInfo)
{
	if (!initialized)
		return CKR_CRYPTOKI_NOT_INITIALIZED;
	if (slotID >= SA_SLOTS)
		return CKR_SLOT_ID_INVALID;
	if (!pInfo)
		return CKR_ARGUMENTS_BAD;
	sa_lock();
	sa_card *c = slot_card((int)slotID);
	if (!c) {
		sa_unlock();
		return CKR_TOKEN_NOT_PRESENT;
	}
	memset(pInfo, 0, sizeof *pInfo);
	pad(pInfo->label, sizeof pInfo->label, c->label);
	pad(pInfo->manufacturerID, sizeof pInfo->manufacturerID, c->manufacturer);
	pad(pInfo->model, sizeof pInfo->model, c->model);
	pad(pInfo->serialNumber, sizeof pInfo->serialNumber, c->serial);
	pInfo->flags = CKF_TOKEN_INITIALIZED | CKF_USER_PIN_INITIALIZED | CKF_LOGIN_REQUIRED |
		CKF_PROTECTED_AUTHENTICATION_PATH;
	CK_ULONG n = 0, rw = 0;
	for (int i = 0; i < MAX_SESSIONS; i++)
		if (sessions[i].used && sessions[i].slot == (int)slotID) {
			n++;
			rw += (sessions[i].flags & CKF_RW_SESSION) != 0;
		}
	sa_unlock();
	pInfo->ulMaxSessionCount = MAX_SESSIONS;
	pInfo->ulSessionCount = n;
	pInfo->ulMaxRwSessionCount = MAX_SESSIONS;
	pInfo->ulRwSessionCount = rw;
	pInfo->ulMaxPinLen = 8;
	pInfo->ulMinPinLen = 4;
	pInfo->ulTotalPublicMemory = 32768;
	pInfo->ulFreePublicMemory = 16384;
	pInfo->ulTotalPrivateMemory = 4096;
	pInfo->ulFreePrivateMemory = 2048;
	pInfo->hardwareVersion.major = 1;
	pInfo->firmwareVersion.major = 1;
	pad(pInfo->utcTime, sizeof pInfo->utcTime, "");
	return CKR_OK;
}

CK_RV C_WaitForSlotEvent(CK_FLAGS flags, CK_SLOT_ID_PTR pSlot, CK_VOID_PTR pReserved)
{
	(void)pReserved;
	if (!pSlot)
		return CKR_ARGUMENTS_BAD;
	for (;;) {
		sa_lock();
		if (!initialized) {
			sa_unlock();
			return CKR_CRYPTOKI_NOT_INITIALIZED;
		}
		for (int i = 0; i < SA_SLOTS; i++) {
			char name[64];
			reader_name(i, name, sizeof name);
			if (strcmp(name, reported[i])) {
				strcpy(reported[i], name);
				sa_unlock();
				*pSlot = i;
				return CKR_OK;
			}
		}
		sa_unlock();
		if (flags & CKF_DONT_BLOCK)
			return CKR_NO_EVENT;
		usleep(200000);
	}
}

static const CK_MECHANISM_TYPE mechs[] = { CKM_RSA_PKCS };

CK_RV C_GetMechanismList(CK_SLOT_ID slotID, CK_MECHANISM_TYPE_PTR pMechanismList, CK_ULONG_PTR pulCount)
{
	if (!initialized)
		return CKR_CRYPTOKI_NOT_INITIALIZED;
	if (slotID >= SA_SLOTS)
		return CKR_SLOT_ID_INVALID;
	if (!pulCount)
		return CKR_ARGUMENTS_BAD;
	sa_lock();
	sa_card *c = slot_card((int)slotID);
	sa_unlock();
	if (!c)
		return CKR_TOKEN_NOT_PRESENT;
	CK_ULONG n = sizeof mechs / sizeof mechs[0];
	CK_RV rv = CKR_OK;
	if (pMechanismList) {
		if (*pulCount < n)
			rv = CKR_BUFFER_TOO_SMALL;
		else
			memcpy(pMechanismList, mechs, sizeof mechs);
	}
	*pulCount = n;
	return rv;
}

CK_RV C_GetMechanismInfo(CK_SLOT_ID slotID, CK_MECHANISM_TYPE type, CK_MECHANISM_INFO_PTR pInfo)
{
	if (!initialized)
		return CKR_CRYPTOKI_NOT_INITIALIZED;
	if (slotID >= SA_SLOTS)
		return CKR_SLOT_ID_INVALID;
	if (!pInfo)
		return CKR_ARGUMENTS_BAD;
	if (type != CKM_RSA_PKCS)
		return CKR_MECHANISM_INVALID;
	pInfo->ulMinKeySize = 1024;
	pInfo->ulMaxKeySize = 4096;
	pInfo->flags = CKF_HW | CKF_SIGN;
	return CKR_OK;
}

/* ---------------------------------------------------------------- sessions and login */

CK_RV C_OpenSession(CK_SLOT_ID slotID, CK_FLAGS flags, CK_VOID_PTR pApplication, CK_NOTIFY Notify,
		CK_SESSION_HANDLE_PTR phSession)
{
	(void)pApplication;
	(void)Notify;
	if (!initialized)
		return CKR_CRYPTOKI_NOT_INITIALIZED;
	if (slotID >= SA_SLOTS)
		return CKR_SLOT_ID_INVALID;
	if (!(flags & CKF_SERIAL_SESSION))
		return CKR_SESSION_PARALLEL_NOT_SUPPORTED;
	if (!phSession)
		return CKR_ARGUMENTS_BAD;
	sa_lock();
	if (!slot_card((int)slotID)) {
		sa_unlock();
		return CKR_TOKEN_NOT_PRESENT;
	}
	for (int i = 0; i < MAX_SESSIONS; i++)
		if (!sessions[i].used) {
			sessions[i].used = 1;
			sessions[i].slot = (int)slotID;
			sessions[i].gen = gens[slotID];
			sessions[i].flags = flags;
			*phSession = i + 1;
			sa_unlock();
			return CKR_OK;
		}
	sa_unlock();
	return CKR_SESSION_COUNT;
}

CK_RV C_CloseSession(CK_SESSION_HANDLE hSession)
{
	sa_lock();
	session_t *s = initialized ? get_session(hSession) : NULL;
	CK_RV rv = initialized ? CKR_SESSION_HANDLE_INVALID : CKR_CRYPTOKI_NOT_INITIALIZED;
	if (s) {
		close_session(s);
		rv = CKR_OK;
	}
	sa_unlock();
	return rv;
}

CK_RV C_CloseAllSessions(CK_SLOT_ID slotID)
{
	if (!initialized)
		return CKR_CRYPTOKI_NOT_INITIALIZED;
	if (slotID >= SA_SLOTS)
		return CKR_SLOT_ID_INVALID;
	sa_lock();
	for (int i = 0; i < MAX_SESSIONS; i++)
		if (sessions[i].used && sessions[i].slot == (int)slotID)
			close_session(&sessions[i]);
	sa_unlock();
	return CKR_OK;
}

CK_RV C_GetSessionInfo(CK_SESSION_HANDLE hSession, CK_SESSION_INFO_PTR pInfo)
{
	session_t *s;
	sa_card *c;
	CK_RV rv = enter(hSession, &s, &c);
	if (rv)
		return rv;
	if (!pInfo) {
		sa_unlock();
		return CKR_ARGUMENTS_BAD;
	}
	int rw = (s->flags & CKF_RW_SESSION) != 0;
	pInfo->slotID = s->slot;
	pInfo->flags = s->flags;
	pInfo->ulDeviceError = 0;
	if (c->logged_in)
		pInfo->state = rw ? CKS_RW_USER_FUNCTIONS : CKS_RO_USER_FUNCTIONS;
	else
		pInfo->state = rw ? CKS_RW_PUBLIC_SESSION : CKS_RO_PUBLIC_SESSION;
	sa_unlock();
	return CKR_OK;
}

CK_RV C_Login(CK_SESSION_HANDLE hSession, CK_USER_TYPE userType, CK_UTF8CHAR_PTR pPin, CK_ULONG ulPinLen)
{
	(void)userType;
	(void)pPin;
	(void)ulPinLen;
	session_t *s;
	sa_card *c;
	CK_RV rv = enter(hSession, &s, &c);
	if (rv)
		return rv;
	if (c->logged_in) {
		rv = CKR_USER_ALREADY_LOGGED_IN;
	} else {
		rv = sa_pin_entry();
		c->logged_in = rv == CKR_OK;
	}
	sa_unlock();
	return rv;
}

CK_RV C_Logout(CK_SESSION_HANDLE hSession)
{
	session_t *s;
	sa_card *c;
	CK_RV rv = enter(hSession, &s, &c);
	if (rv)
		return rv;
	rv = c->logged_in ? CKR_OK : CKR_USER_NOT_LOGGED_IN;
	c->logged_in = 0;
	sa_unlock();
	return rv;
}

CK_RV C_SetPIN(CK_SESSION_HANDLE hSession, CK_UTF8CHAR_PTR pOldPin, CK_ULONG ulOldLen,
		CK_UTF8CHAR_PTR pNewPin, CK_ULONG ulNewLen)
{
	(void)pOldPin;
	(void)ulOldLen;
	(void)pNewPin;
	(void)ulNewLen;
	session_t *s;
	sa_card *c;
	CK_RV rv = enter(hSession, &s, &c);
	if (rv)
		return rv;
	rv = sa_pin_entry();
	sa_unlock();
	return rv;
}

/* ---------------------------------------------------------------- objects */

/* CK_ULONG attributes may come as 4 bytes (a 32-bit caller's layout) as well. */
static int attr_equal(const unsigned char *have, size_t hlen, const CK_ATTRIBUTE *want)
{
	if (want->ulValueLen == hlen)
		return !hlen || !memcmp(have, want->pValue, hlen);
	if (want->ulValueLen == 4 && hlen == sizeof(CK_ULONG) && want->pValue) {
		uint32_t w;
		CK_ULONG h;
		memcpy(&w, want->pValue, 4);
		memcpy(&h, have, sizeof h);
		return h == w;
	}
	return 0;
}

static CK_ULONG attr_ulong(const CK_ATTRIBUTE *a)
{
	if (a->ulValueLen == sizeof(CK_ULONG)) {
		CK_ULONG v;
		memcpy(&v, a->pValue, sizeof v);
		return v;
	}
	if (a->ulValueLen == 4) {
		uint32_t v;
		memcpy(&v, a->pValue, 4);
		return v;
	}
	return (CK_ULONG)-1;
}

CK_RV C_FindObjectsInit(CK_SESSION_HANDLE hSession, CK_ATTRIBUTE_PTR pTemplate, CK_ULONG ulCount)
{
	session_t *s;
	sa_card *c;
	CK_RV rv = enter(hSession, &s, &c);
	if (rv)
		return rv;
	if (s->finding) {
		sa_unlock();
		return CKR_OPERATION_ACTIVE;
	}
	s->found = calloc(SA_MAX_OBJ, sizeof *s->found);
	for (int i = 0; i < c->nobj; i++) {
		sa_obj *o = &c->obj[i];
		if (!sa_obj_visible(c, o))
			continue;
		int match = 1;
		for (CK_ULONG k = 0; match && k < ulCount; k++) {
			unsigned char *v;
			size_t n;
			match = sa_obj_attr(c, o, pTemplate[k].type, &v, &n) == CKR_OK;
			if (match) {
				match = attr_equal(v, n, &pTemplate[k]);
				free(v);
			}
		}
		if (match)
			s->found[s->nfound++] = SA_HANDLE(s->slot, o->num);
	}
	s->finding = 1;
	sa_unlock();
	return CKR_OK;
}

CK_RV C_FindObjects(CK_SESSION_HANDLE hSession, CK_OBJECT_HANDLE_PTR phObject, CK_ULONG ulMaxObjectCount,
		CK_ULONG_PTR pulObjectCount)
{
	session_t *s;
	sa_card *c;
	CK_RV rv = enter(hSession, &s, &c);
	if (rv)
		return rv;
	if (!s->finding) {
		sa_unlock();
		return CKR_OPERATION_NOT_INITIALIZED;
	}
	CK_ULONG n = 0;
	while (n < ulMaxObjectCount && s->pos < s->nfound)
		phObject[n++] = s->found[s->pos++];
	*pulObjectCount = n;
	sa_unlock();
	return CKR_OK;
}

CK_RV C_FindObjectsFinal(CK_SESSION_HANDLE hSession)
{
	session_t *s;
	sa_card *c;
	CK_RV rv = enter(hSession, &s, &c);
	if (rv)
		return rv;
	rv = s->finding ? CKR_OK : CKR_OPERATION_NOT_INITIALIZED;
	end_find(s);
	sa_unlock();
	return rv;
}

CK_RV C_GetAttributeValue(CK_SESSION_HANDLE hSession, CK_OBJECT_HANDLE hObject, CK_ATTRIBUTE_PTR pTemplate,
		CK_ULONG ulCount)
{
	session_t *s;
	sa_card *c;
	CK_RV rv = enter(hSession, &s, &c);
	if (rv)
		return rv;
	sa_obj *o = handle_obj(s, c, hObject);
	if (!o) {
		sa_unlock();
		return CKR_OBJECT_HANDLE_INVALID;
	}
	for (CK_ULONG i = 0; i < ulCount; i++) {
		unsigned char *v;
		size_t n;
		CK_RV r = sa_obj_attr(c, o, pTemplate[i].type, &v, &n);
		if (r != CKR_OK) {
			pTemplate[i].ulValueLen = CK_UNAVAILABLE_INFORMATION;
			rv = r;
			continue;
		}
		if (pTemplate[i].pValue) {
			if (pTemplate[i].ulValueLen < n) {
				pTemplate[i].ulValueLen = CK_UNAVAILABLE_INFORMATION;
				rv = rv ? rv : CKR_BUFFER_TOO_SMALL;
				free(v);
				continue;
			}
			memcpy(pTemplate[i].pValue, v, n);
		}
		pTemplate[i].ulValueLen = n;
		free(v);
	}
	sa_unlock();
	return rv;
}

CK_RV C_SetAttributeValue(CK_SESSION_HANDLE hSession, CK_OBJECT_HANDLE hObject, CK_ATTRIBUTE_PTR pTemplate,
		CK_ULONG ulCount)
{
	session_t *s;
	sa_card *c;
	CK_RV rv = enter(hSession, &s, &c);
	if (rv)
		return rv;
	sa_obj *o = handle_obj(s, c, hObject);
	if (!o)
		rv = CKR_OBJECT_HANDLE_INVALID;
	for (CK_ULONG i = 0; !rv && i < ulCount; i++) {
		if (pTemplate[i].type == CKA_SECONDARY_AUTH && o->cls == CKO_PRIVATE_KEY) {
			rv = sa_pin_entry();
		} else if (pTemplate[i].type == CKA_VALUE && (o->cls == CKO_CERTIFICATE || o->cls == CKO_DATA)) {
			if (!(s->flags & CKF_RW_SESSION))
				rv = CKR_SESSION_READ_ONLY;
			else if (!c->logged_in && (rv = sa_pin_entry()) != CKR_OK)
				;
			else if (sa_obj_set_value(c, o, pTemplate[i].pValue, pTemplate[i].ulValueLen))
				rv = CKR_DEVICE_ERROR;
		} else {
			rv = CKR_ATTRIBUTE_READ_ONLY;
		}
	}
	sa_unlock();
	return rv;
}

CK_RV C_CreateObject(CK_SESSION_HANDLE hSession, CK_ATTRIBUTE_PTR pTemplate, CK_ULONG ulCount,
		CK_OBJECT_HANDLE_PTR phObject)
{
	session_t *s;
	sa_card *c;
	CK_RV rv = enter(hSession, &s, &c);
	if (rv)
		return rv;
	CK_OBJECT_CLASS cls = (CK_OBJECT_CLASS)-1;
	char label[64] = "";
	const unsigned char *id = NULL, *value = NULL;
	size_t id_len = 0, value_len = 0;
	for (CK_ULONG i = 0; i < ulCount; i++) {
		CK_ATTRIBUTE *a = &pTemplate[i];
		if (a->type == CKA_CLASS)
			cls = attr_ulong(a);
		else if (a->type == CKA_LABEL && a->ulValueLen < sizeof label)
			memcpy(label, a->pValue, a->ulValueLen), label[a->ulValueLen] = 0;
		else if (a->type == CKA_ID)
			id = a->pValue, id_len = a->ulValueLen;
		else if (a->type == CKA_VALUE)
			value = a->pValue, value_len = a->ulValueLen;
	}
	sa_obj *o = NULL;
	if (!(s->flags & CKF_RW_SESSION))
		rv = CKR_SESSION_READ_ONLY;
	else if (!c->logged_in)
		rv = CKR_USER_NOT_LOGGED_IN;
	else if ((cls != CKO_DATA && cls != CKO_CERTIFICATE) || !value_len)
		rv = CKR_TEMPLATE_INCONSISTENT;
	else if (!(o = sa_obj_create(c, cls, label, id, id_len, value, value_len)))
		rv = CKR_DEVICE_MEMORY;
	if (o && phObject)
		*phObject = SA_HANDLE(s->slot, o->num);
	sa_unlock();
	return rv;
}

CK_RV C_DestroyObject(CK_SESSION_HANDLE hSession, CK_OBJECT_HANDLE hObject)
{
	session_t *s;
	sa_card *c;
	CK_RV rv = enter(hSession, &s, &c);
	if (rv)
		return rv;
	sa_obj *o = handle_obj(s, c, hObject);
	if (!o)
		rv = CKR_OBJECT_HANDLE_INVALID;
	else if (!(s->flags & CKF_RW_SESSION))
		rv = CKR_SESSION_READ_ONLY;
	else if (!c->logged_in)
		rv = CKR_USER_NOT_LOGGED_IN;
	else if (sa_obj_destroy(c, o))
		rv = CKR_DEVICE_ERROR;
	sa_unlock();
	return rv;
}

CK_RV C_GetObjectSize(CK_SESSION_HANDLE hSession, CK_OBJECT_HANDLE hObject, CK_ULONG_PTR pulSize)
{
	session_t *s;
	sa_card *c;
	CK_RV rv = enter(hSession, &s, &c);
	if (rv)
		return rv;
	sa_obj *o = handle_obj(s, c, hObject);
	unsigned char *v;
	size_t n;
	if (!o)
		rv = CKR_OBJECT_HANDLE_INVALID;
	else if (o->cls != CKO_CERTIFICATE && o->cls != CKO_DATA)
		*pulSize = CK_UNAVAILABLE_INFORMATION;
	else if (!sa_obj_value(c, o, &v, &n)) {
		*pulSize = n;
		free(v);
	}
	sa_unlock();
	return rv;
}

/* ---------------------------------------------------------------- signing */

CK_RV C_SignInit(CK_SESSION_HANDLE hSession, CK_MECHANISM_PTR pMechanism, CK_OBJECT_HANDLE hKey)
{
	session_t *s;
	sa_card *c;
	CK_RV rv = enter(hSession, &s, &c);
	if (rv)
		return rv;
	sa_obj *o = handle_obj(s, c, hKey);
	EVP_PKEY *k = o && o->cls == CKO_PRIVATE_KEY ? sa_obj_key(c, o) : NULL;
	if (s->sign_key)
		rv = CKR_OPERATION_ACTIVE;
	else if (!pMechanism || pMechanism->mechanism != CKM_RSA_PKCS)
		rv = CKR_MECHANISM_INVALID;
	else if (!k)
		rv = CKR_KEY_HANDLE_INVALID;
	else if (EVP_PKEY_get_base_id(k) != EVP_PKEY_RSA)
		rv = CKR_KEY_TYPE_INCONSISTENT;
	else if (!c->logged_in)
		rv = CKR_USER_NOT_LOGGED_IN;
	else
		s->sign_key = hKey;
	sa_unlock();
	return rv;
}

CK_RV C_Sign(CK_SESSION_HANDLE hSession, CK_BYTE_PTR pData, CK_ULONG ulDataLen, CK_BYTE_PTR pSignature,
		CK_ULONG_PTR pulSignatureLen)
{
	session_t *s;
	sa_card *c;
	CK_RV rv = enter(hSession, &s, &c);
	if (rv)
		return rv;
	if (!s->sign_key) {
		sa_unlock();
		return CKR_OPERATION_NOT_INITIALIZED;
	}
	sa_obj *o = handle_obj(s, c, s->sign_key);
	EVP_PKEY *k = o ? sa_obj_key(c, o) : NULL;
	if (!k) {
		s->sign_key = 0;
		sa_unlock();
		return CKR_KEY_HANDLE_INVALID;
	}
	size_t size = EVP_PKEY_get_size(k);
	if (!pSignature || *pulSignatureLen < size) {
		rv = pSignature ? CKR_BUFFER_TOO_SMALL : CKR_OK;
		*pulSignatureLen = size;
		sa_unlock();
		return rv;
	}
	s->sign_key = 0;
	if (ulDataLen > size - 11) {
		sa_unlock();
		return CKR_DATA_LEN_RANGE;
	}
	EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new(k, NULL);
	size_t out = *pulSignatureLen;
	if (ctx && EVP_PKEY_sign_init(ctx) > 0 && EVP_PKEY_CTX_set_rsa_padding(ctx, RSA_PKCS1_PADDING) > 0 &&
			EVP_PKEY_sign(ctx, pSignature, &out, pData, ulDataLen) > 0)
		*pulSignatureLen = out;
	else
		rv = CKR_FUNCTION_FAILED;
	EVP_PKEY_CTX_free(ctx);
	sa_unlock();
	return rv;
}

/* ---------------------------------------------------------------- not offered */

#define NOT_SUPPORTED(name, args) CK_RV name args { return CKR_FUNCTION_NOT_SUPPORTED; }

NOT_SUPPORTED(C_InitToken, (CK_SLOT_ID a, CK_UTF8CHAR_PTR b, CK_ULONG c, CK_UTF8CHAR_PTR d))
NOT_SUPPORTED(C_InitPIN, (CK_SESSION_HANDLE a, CK_UTF8CHAR_PTR b, CK_ULONG c))
NOT_SUPPORTED(C_GetOperationState, (CK_SESSION_HANDLE a, CK_BYTE_PTR b, CK_ULONG_PTR c))
NOT_SUPPORTED(C_SetOperationState, (CK_SESSION_HANDLE a, CK_BYTE_PTR b, CK_ULONG c, CK_OBJECT_HANDLE d,
		CK_OBJECT_HANDLE e))
NOT_SUPPORTED(C_CopyObject, (CK_SESSION_HANDLE a, CK_OBJECT_HANDLE b, CK_ATTRIBUTE_PTR c, CK_ULONG d,
		CK_OBJECT_HANDLE_PTR e))
NOT_SUPPORTED(C_EncryptInit, (CK_SESSION_HANDLE a, CK_MECHANISM_PTR b, CK_OBJECT_HANDLE c))
NOT_SUPPORTED(C_Encrypt, (CK_SESSION_HANDLE a, CK_BYTE_PTR b, CK_ULONG c, CK_BYTE_PTR d, CK_ULONG_PTR e))
NOT_SUPPORTED(C_EncryptUpdate, (CK_SESSION_HANDLE a, CK_BYTE_PTR b, CK_ULONG c, CK_BYTE_PTR d, CK_ULONG_PTR e))
NOT_SUPPORTED(C_EncryptFinal, (CK_SESSION_HANDLE a, CK_BYTE_PTR b, CK_ULONG_PTR c))
NOT_SUPPORTED(C_DecryptInit, (CK_SESSION_HANDLE a, CK_MECHANISM_PTR b, CK_OBJECT_HANDLE c))
NOT_SUPPORTED(C_Decrypt, (CK_SESSION_HANDLE a, CK_BYTE_PTR b, CK_ULONG c, CK_BYTE_PTR d, CK_ULONG_PTR e))
NOT_SUPPORTED(C_DecryptUpdate, (CK_SESSION_HANDLE a, CK_BYTE_PTR b, CK_ULONG c, CK_BYTE_PTR d, CK_ULONG_PTR e))
NOT_SUPPORTED(C_DecryptFinal, (CK_SESSION_HANDLE a, CK_BYTE_PTR b, CK_ULONG_PTR c))
NOT_SUPPORTED(C_DigestInit, (CK_SESSION_HANDLE a, CK_MECHANISM_PTR b))
NOT_SUPPORTED(C_Digest, (CK_SESSION_HANDLE a, CK_BYTE_PTR b, CK_ULONG c, CK_BYTE_PTR d, CK_ULONG_PTR e))
NOT_SUPPORTED(C_DigestUpdate, (CK_SESSION_HANDLE a, CK_BYTE_PTR b, CK_ULONG c))
NOT_SUPPORTED(C_DigestKey, (CK_SESSION_HANDLE a, CK_OBJECT_HANDLE b))
NOT_SUPPORTED(C_DigestFinal, (CK_SESSION_HANDLE a, CK_BYTE_PTR b, CK_ULONG_PTR c))
NOT_SUPPORTED(C_SignUpdate, (CK_SESSION_HANDLE a, CK_BYTE_PTR b, CK_ULONG c))
NOT_SUPPORTED(C_SignFinal, (CK_SESSION_HANDLE a, CK_BYTE_PTR b, CK_ULONG_PTR c))
NOT_SUPPORTED(C_SignRecoverInit, (CK_SESSION_HANDLE a, CK_MECHANISM_PTR b, CK_OBJECT_HANDLE c))
NOT_SUPPORTED(C_SignRecover, (CK_SESSION_HANDLE a, CK_BYTE_PTR b, CK_ULONG c, CK_BYTE_PTR d, CK_ULONG_PTR e))
NOT_SUPPORTED(C_VerifyInit, (CK_SESSION_HANDLE a, CK_MECHANISM_PTR b, CK_OBJECT_HANDLE c))
NOT_SUPPORTED(C_Verify, (CK_SESSION_HANDLE a, CK_BYTE_PTR b, CK_ULONG c, CK_BYTE_PTR d, CK_ULONG e))
NOT_SUPPORTED(C_VerifyUpdate, (CK_SESSION_HANDLE a, CK_BYTE_PTR b, CK_ULONG c))
NOT_SUPPORTED(C_VerifyFinal, (CK_SESSION_HANDLE a, CK_BYTE_PTR b, CK_ULONG c))
NOT_SUPPORTED(C_VerifyRecoverInit, (CK_SESSION_HANDLE a, CK_MECHANISM_PTR b, CK_OBJECT_HANDLE c))
NOT_SUPPORTED(C_VerifyRecover, (CK_SESSION_HANDLE a, CK_BYTE_PTR b, CK_ULONG c, CK_BYTE_PTR d, CK_ULONG_PTR e))
NOT_SUPPORTED(C_DigestEncryptUpdate, (CK_SESSION_HANDLE a, CK_BYTE_PTR b, CK_ULONG c, CK_BYTE_PTR d,
		CK_ULONG_PTR e))
NOT_SUPPORTED(C_DecryptDigestUpdate, (CK_SESSION_HANDLE a, CK_BYTE_PTR b, CK_ULONG c, CK_BYTE_PTR d,
		CK_ULONG_PTR e))
NOT_SUPPORTED(C_SignEncryptUpdate, (CK_SESSION_HANDLE a, CK_BYTE_PTR b, CK_ULONG c, CK_BYTE_PTR d,
		CK_ULONG_PTR e))
NOT_SUPPORTED(C_DecryptVerifyUpdate, (CK_SESSION_HANDLE a, CK_BYTE_PTR b, CK_ULONG c, CK_BYTE_PTR d,
		CK_ULONG_PTR e))
NOT_SUPPORTED(C_GenerateKey, (CK_SESSION_HANDLE a, CK_MECHANISM_PTR b, CK_ATTRIBUTE_PTR c, CK_ULONG d,
		CK_OBJECT_HANDLE_PTR e))
NOT_SUPPORTED(C_GenerateKeyPair, (CK_SESSION_HANDLE a, CK_MECHANISM_PTR b, CK_ATTRIBUTE_PTR c, CK_ULONG d,
		CK_ATTRIBUTE_PTR e, CK_ULONG f, CK_OBJECT_HANDLE_PTR g, CK_OBJECT_HANDLE_PTR h))
NOT_SUPPORTED(C_WrapKey, (CK_SESSION_HANDLE a, CK_MECHANISM_PTR b, CK_OBJECT_HANDLE c, CK_OBJECT_HANDLE d,
		CK_BYTE_PTR e, CK_ULONG_PTR f))
NOT_SUPPORTED(C_UnwrapKey, (CK_SESSION_HANDLE a, CK_MECHANISM_PTR b, CK_OBJECT_HANDLE c, CK_BYTE_PTR d,
		CK_ULONG e, CK_ATTRIBUTE_PTR f, CK_ULONG g, CK_OBJECT_HANDLE_PTR h))
NOT_SUPPORTED(C_DeriveKey, (CK_SESSION_HANDLE a, CK_MECHANISM_PTR b, CK_OBJECT_HANDLE c, CK_ATTRIBUTE_PTR d,
		CK_ULONG e, CK_OBJECT_HANDLE_PTR f))
NOT_SUPPORTED(C_SeedRandom, (CK_SESSION_HANDLE a, CK_BYTE_PTR b, CK_ULONG c))
NOT_SUPPORTED(C_GenerateRandom, (CK_SESSION_HANDLE a, CK_BYTE_PTR b, CK_ULONG c))
CK_RV C_GetFunctionStatus(CK_SESSION_HANDLE a) { (void)a; return CKR_FUNCTION_NOT_PARALLEL; }
CK_RV C_CancelFunction(CK_SESSION_HANDLE a) { (void)a; return CKR_FUNCTION_NOT_PARALLEL; }

static CK_FUNCTION_LIST functions = {
	{ 2, 20 },
	C_Initialize, C_Finalize, C_GetInfo, C_GetFunctionList, C_GetSlotList, C_GetSlotInfo,
	C_GetTokenInfo, C_GetMechanismList, C_GetMechanismInfo, C_InitToken, C_InitPIN, C_SetPIN,
	C_OpenSession, C_CloseSession, C_CloseAllSessions, C_GetSessionInfo, C_GetOperationState,
	C_SetOperationState, C_Login, C_Logout, C_CreateObject, C_CopyObject, C_DestroyObject,
	C_GetObjectSize, C_GetAttributeValue, C_SetAttributeValue, C_FindObjectsInit, C_FindObjects,
	C_FindObjectsFinal, C_EncryptInit, C_Encrypt, C_EncryptUpdate, C_EncryptFinal, C_DecryptInit,
	C_Decrypt, C_DecryptUpdate, C_DecryptFinal, C_DigestInit, C_Digest, C_DigestUpdate, C_DigestKey,
	C_DigestFinal, C_SignInit, C_Sign, C_SignUpdate, C_SignFinal, C_SignRecoverInit, C_SignRecover,
	C_VerifyInit, C_Verify, C_VerifyUpdate, C_VerifyFinal, C_VerifyRecoverInit, C_VerifyRecover,
	C_DigestEncryptUpdate, C_DecryptDigestUpdate, C_SignEncryptUpdate, C_DecryptVerifyUpdate,
	C_GenerateKey, C_GenerateKeyPair, C_WrapKey, C_UnwrapKey, C_DeriveKey, C_SeedRandom,
	C_GenerateRandom, C_GetFunctionStatus, C_CancelFunction, C_WaitForSlotEvent
};

CK_RV C_GetFunctionList(CK_FUNCTION_LIST_PTR_PTR ppFunctionList)
{
	if (!ppFunctionList)
		return CKR_ARGUMENTS_BAD;
	*ppFunctionList = &functions;
	return CKR_OK;
}
