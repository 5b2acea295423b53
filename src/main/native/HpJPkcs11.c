/*
 * HpJPkcs11: the JNI side of com.hp.pkcs11.Pkcs11Impl. Every native method calls the matching
 * function of the PKCS#11 module lib<name>.so loaded by initialize, and returns its CK_RV as the
 * int result; results go back through the arrays the Java side passes in.
 *
 * Conventions shared with the Java side (Pkcs11.java, Session.java, Attribute.java):
 * - Handles, slot IDs, flags, mechanism and attribute types are Java ints, taken as unsigned
 *   32-bit values (CKA_VENDOR_DEFINED 0x80000000 stays 0x80000000).
 * - A template is Object[] { int[] types, Object[] values[, int[] lengths] }. Values are byte[]:
 *   text and binary values as they are, CK_BBOOL as one byte, and CK_ULONG values (see isUlong) as
 *   4 bytes little-endian, which this library converts to and from a native CK_ULONG.
 * - getAttributeValue runs in two passes: with values null it only returns the lengths, then it
 *   fills the byte arrays, each up to the length given for it. A length of -1 means unavailable.
 * - Output buffers come with an int[1] length: capacity in, length out. A null buffer asks for the
 *   length only.
 * - Codes of this layer (Pkcs11Exception.HPJ_*): HPJ_LIB when the module cannot be loaded,
 *   HPJ_BAD_ARG when the Java arguments do not fit together. Calls before initialize give
 *   CKR_CRYPTOKI_NOT_INITIALIZED, a function the module lacks CKR_FUNCTION_NOT_SUPPORTED.
 */
#include <dlfcn.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "pkcs11.h"
#include "asign_vendor.h"
#include "com_hp_pkcs11_Pkcs11Impl.h"

#define HPJ_LIB		0x7FFFFF00
#define HPJ_BAD_ARG	0x7FFFFF01

/* The 4-byte little-endian form of a CK_ULONG attribute value on the Java side. */
#define JAVA_ULONG_LEN	4

/* A Java int as the unsigned PKCS#11 value it carries. */
#define UL(x)	((CK_ULONG) (uint32_t) (x))

/* The loaded module: set by initialize, cleared by cFinalize. */
static void *module;
static CK_FUNCTION_LIST_PTR fl;
static CK_C_Register vendorRegister;
static CK_C_CardTransmit vendorCardTransmit;
static CK_C_Reset vendorReset;

/* Declares f as the module's function list, or returns when it or its function name is missing. */
#define FN(name) \
	CK_FUNCTION_LIST_PTR f = fl; \
	if (NULL == f) \
		return CKR_CRYPTOKI_NOT_INITIALIZED; \
	if (NULL == f->name) \
		return CKR_FUNCTION_NOT_SUPPORTED

/* Attribute types whose value is a CK_ULONG (CK_FLAGS for CKA_AUTH_PIN_FLAGS). */
static int isUlong(CK_ATTRIBUTE_TYPE type)
{
	switch (type) {
	case CKA_CLASS:
	case CKA_CERTIFICATE_TYPE:
	case CKA_CERTIFICATE_CATEGORY:
	case CKA_JAVA_MIDP_SECURITY_DOMAIN:
	case CKA_KEY_TYPE:
	case CKA_MODULUS_BITS:
	case CKA_PRIME_BITS:
	case CKA_SUB_PRIME_BITS:
	case CKA_VALUE_BITS:
	case CKA_VALUE_LEN:
	case CKA_KEY_GEN_MECHANISM:
	case CKA_AUTH_PIN_FLAGS:
	case CKA_HW_FEATURE_TYPE:
	case CKA_MECHANISM_TYPE:
		return 1;
	}
	return 0;
}

/* ---------------------------------------------------------------- byte arrays */

/*
 * Copies a[off .. off+len) into a new buffer *p (free it). A null array gives *p = NULL and
 * *n = 0; otherwise *n = len.
 */
static CK_RV getBytes(JNIEnv *env, jbyteArray a, jint off, jint len, CK_BYTE_PTR *p, CK_ULONG *n)
{
	*p = NULL;
	*n = 0;
	if (NULL == a)
		return CKR_OK;
	if (off < 0 || len < 0 || off > (*env)->GetArrayLength(env, a) - len)
		return HPJ_BAD_ARG;
	*p = malloc(len > 0 ? len : 1);
	if (NULL == *p)
		return CKR_HOST_MEMORY;
	(*env)->GetByteArrayRegion(env, a, off, len, (jbyte *) *p);
	*n = len;
	return CKR_OK;
}

/* An output buffer: capacity from len[0], written back to a[off ..] when the call succeeds. */
struct out {
	jbyteArray a;
	jint off;
	jintArray lenArr;
	jint cap;
	CK_BYTE_PTR p;
	CK_ULONG len;
};

static CK_RV outBegin(JNIEnv *env, struct out *o, jbyteArray a, jint off, jintArray lenArr)
{
	o->a = a;
	o->off = off;
	o->lenArr = lenArr;
	o->p = NULL;
	if (NULL == lenArr || (*env)->GetArrayLength(env, lenArr) < 1)
		return HPJ_BAD_ARG;
	(*env)->GetIntArrayRegion(env, lenArr, 0, 1, &o->cap);
	if (o->cap < 0)
		o->cap = 0;
	if (NULL != a) {
		if (off < 0 || off > (*env)->GetArrayLength(env, a) - o->cap)
			return HPJ_BAD_ARG;
		o->p = malloc(o->cap > 0 ? o->cap : 1);
		if (NULL == o->p)
			return CKR_HOST_MEMORY;
	}
	o->len = o->cap;
	return CKR_OK;
}

/* Hands back the data and the length (also the needed length on CKR_BUFFER_TOO_SMALL). */
static jint outEnd(JNIEnv *env, struct out *o, CK_RV rv)
{
	if (CKR_OK == rv || CKR_BUFFER_TOO_SMALL == rv) {
		jint len = (jint) o->len;
		if (CKR_OK == rv && NULL != o->p && o->len <= (CK_ULONG) o->cap)
			(*env)->SetByteArrayRegion(env, o->a, o->off, len, (jbyte *) o->p);
		(*env)->SetIntArrayRegion(env, o->lenArr, 0, 1, &len);
	}
	free(o->p);
	return (jint) rv;
}

/* ---------------------------------------------------------------- strings */

/* A Java String from a fixed-length, blank-padded UTF-8 field (the Java side trims it). */
static jstring utf8(JNIEnv *env, const CK_UTF8CHAR *s, jsize n)
{
	jbyteArray b = (*env)->NewByteArray(env, n);
	jclass cls = (*env)->FindClass(env, "java/lang/String");
	jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
	jstring enc = (*env)->NewStringUTF(env, "UTF-8");
	jstring str;

	(*env)->SetByteArrayRegion(env, b, 0, n, (const jbyte *) s);
	str = (jstring) (*env)->NewObject(env, cls, ctor, b, enc);
	(*env)->DeleteLocalRef(env, enc);
	(*env)->DeleteLocalRef(env, cls);
	(*env)->DeleteLocalRef(env, b);
	return str;
}

static jstring hexVersion(JNIEnv *env, CK_VERSION v)
{
	char buf[8];

	snprintf(buf, sizeof(buf), "%02X%02X", v.major, v.minor);
	return (*env)->NewStringUTF(env, buf);
}

static jstring hexUlong(JNIEnv *env, CK_ULONG v)
{
	char buf[24];

	snprintf(buf, sizeof(buf), "%lX", v);
	return (*env)->NewStringUTF(env, buf);
}

static jstring decUlong(JNIEnv *env, CK_ULONG v)
{
	char buf[24];

	snprintf(buf, sizeof(buf), "%lu", v);
	return (*env)->NewStringUTF(env, buf);
}

static void setString(JNIEnv *env, jobjectArray info, jsize i, jstring s)
{
	(*env)->SetObjectArrayElement(env, info, i, s);
	(*env)->DeleteLocalRef(env, s);
}

/* ---------------------------------------------------------------- templates */

struct tmpl {
	CK_ATTRIBUTE_PTR a;
	CK_ULONG *ul;	/* native values of the CK_ULONG attributes */
	jint *cap;	/* getAttributeValue: capacity of each Java buffer, -1 for none */
	CK_ULONG n;
};

static void tmplFree(struct tmpl *t)
{
	CK_ULONG i;

	for (i = 0; NULL != t->a && i < t->n; i++) {
		if (t->a[i].pValue != &t->ul[i])
			free(t->a[i].pValue);
	}
	free(t->a);
	free(t->ul);
	free(t->cap);
}

/* Takes the int[] types of templ[0]; templ must hold n >= count entries everywhere. */
static CK_RV tmplAlloc(JNIEnv *env, struct tmpl *t, jobjectArray templ, jint count, jintArray *types)
{
	jint *tp;
	jint i;

	memset(t, 0, sizeof(*t));
	if (count < 0 || NULL == templ || (*env)->GetArrayLength(env, templ) < 2)
		return HPJ_BAD_ARG;
	*types = (jintArray) (*env)->GetObjectArrayElement(env, templ, 0);
	if (NULL == *types || (*env)->GetArrayLength(env, *types) < count)
		return HPJ_BAD_ARG;
	t->n = count;
	t->a = calloc(count + 1, sizeof(CK_ATTRIBUTE));
	t->ul = calloc(count + 1, sizeof(CK_ULONG));
	t->cap = calloc(count + 1, sizeof(jint));
	tp = calloc(count + 1, sizeof(jint));
	if (NULL == t->a || NULL == t->ul || NULL == t->cap || NULL == tp) {
		free(tp);
		return CKR_HOST_MEMORY;
	}
	(*env)->GetIntArrayRegion(env, *types, 0, count, tp);
	for (i = 0; i < count; i++)
		t->a[i].type = UL(tp[i]);
	free(tp);
	return CKR_OK;
}

/* Template { int[] types, Object[] byte[] values } going to the module. */
static CK_RV tmplIn(JNIEnv *env, struct tmpl *t, jobjectArray templ, jint count)
{
	jintArray types;
	jobjectArray values;
	CK_RV rv;
	jint i;

	rv = tmplAlloc(env, t, templ, count, &types);
	if (CKR_OK != rv)
		return rv;
	values = (jobjectArray) (*env)->GetObjectArrayElement(env, templ, 1);
	if (NULL == values || (*env)->GetArrayLength(env, values) < count)
		return HPJ_BAD_ARG;
	for (i = 0; i < count; i++) {
		jbyteArray v = (jbyteArray) (*env)->GetObjectArrayElement(env, values, i);
		CK_ATTRIBUTE_PTR a = &t->a[i];
		CK_BYTE_PTR b;

		if (NULL == v)
			continue;
		rv = getBytes(env, v, 0, (*env)->GetArrayLength(env, v), &b, &a->ulValueLen);
		(*env)->DeleteLocalRef(env, v);
		a->pValue = b;
		if (CKR_OK != rv)
			return rv;
		if (isUlong(a->type)) {
			/* little-endian bytes, as Attribute.toByteArray writes them */
			CK_ULONG k;

			for (k = 0; k < a->ulValueLen && k < sizeof(CK_ULONG); k++)
				t->ul[i] |= (CK_ULONG) b[k] << (8 * k);
			free(b);
			a->pValue = &t->ul[i];
			a->ulValueLen = sizeof(CK_ULONG);
		}
	}
	return CKR_OK;
}

/*
 * Template { int[] types, Object[] buffers or null, int[] lengths } for getAttributeValue: each
 * buffer can take up to its length; without buffers only the lengths are asked for.
 */
static CK_RV tmplOutBegin(JNIEnv *env, struct tmpl *t, jobjectArray templ, jint count, jintArray *lens)
{
	jintArray types;
	jobjectArray values;
	CK_RV rv;
	jint i;

	rv = tmplAlloc(env, t, templ, count, &types);
	if (CKR_OK != rv)
		return rv;
	if ((*env)->GetArrayLength(env, templ) < 3)
		return HPJ_BAD_ARG;
	*lens = (jintArray) (*env)->GetObjectArrayElement(env, templ, 2);
	if (NULL == *lens || (*env)->GetArrayLength(env, *lens) < count)
		return HPJ_BAD_ARG;
	values = (jobjectArray) (*env)->GetObjectArrayElement(env, templ, 1);
	if (NULL != values && (*env)->GetArrayLength(env, values) < count)
		return HPJ_BAD_ARG;
	(*env)->GetIntArrayRegion(env, *lens, 0, count, t->cap);
	for (i = 0; i < count; i++) {
		jbyteArray v = NULL == values ? NULL : (jbyteArray) (*env)->GetObjectArrayElement(env, values, i);
		CK_ATTRIBUTE_PTR a = &t->a[i];

		if (NULL == v) {
			t->cap[i] = -1;
			continue;
		}
		if (t->cap[i] < 0 || t->cap[i] > (*env)->GetArrayLength(env, v))
			t->cap[i] = (*env)->GetArrayLength(env, v);
		(*env)->DeleteLocalRef(env, v);
		if (isUlong(a->type) && t->cap[i] >= JAVA_ULONG_LEN) {
			a->pValue = &t->ul[i];
			a->ulValueLen = sizeof(CK_ULONG);
		} else {
			a->pValue = malloc(t->cap[i] > 0 ? t->cap[i] : 1);
			if (NULL == a->pValue)
				return CKR_HOST_MEMORY;
			a->ulValueLen = t->cap[i];
		}
	}
	return CKR_OK;
}

/* Writes the values and lengths the module returned back into the Java template. */
static void tmplOutEnd(JNIEnv *env, struct tmpl *t, jobjectArray templ, jintArray lens)
{
	jobjectArray values = (jobjectArray) (*env)->GetObjectArrayElement(env, templ, 1);
	CK_ULONG i;

	for (i = 0; i < t->n; i++) {
		CK_ATTRIBUTE_PTR a = &t->a[i];
		jbyteArray v = NULL == values ? NULL : (jbyteArray) (*env)->GetObjectArrayElement(env, values, i);
		jint len;

		if (CK_UNAVAILABLE_INFORMATION == a->ulValueLen) {
			len = -1;
		} else if (isUlong(a->type) && sizeof(CK_ULONG) == a->ulValueLen) {
			len = JAVA_ULONG_LEN;
			if (NULL != v && a->pValue == &t->ul[i]) {
				jbyte b[JAVA_ULONG_LEN];
				int k;

				for (k = 0; k < JAVA_ULONG_LEN; k++)
					b[k] = (jbyte) (t->ul[i] >> (8 * k));
				(*env)->SetByteArrayRegion(env, v, 0, JAVA_ULONG_LEN, b);
			}
		} else {
			len = (jint) a->ulValueLen;
			if (NULL != v && NULL != a->pValue && a->ulValueLen <= (CK_ULONG) t->cap[i])
				(*env)->SetByteArrayRegion(env, v, 0, len, (jbyte *) a->pValue);
		}
		(*env)->SetIntArrayRegion(env, lens, i, 1, &len);
		if (NULL != v)
			(*env)->DeleteLocalRef(env, v);
	}
}

/* ---------------------------------------------------------------- operation shapes */

static CK_RV opInit(JNIEnv *env, CK_C_EncryptInit fn, jint session, jint mech, jbyteArray param,
		jint paramLen, jint key)
{
	CK_MECHANISM m;
	CK_BYTE_PTR p;
	CK_RV rv;

	rv = getBytes(env, param, 0, paramLen, &p, &m.ulParameterLen);
	m.mechanism = UL(mech);
	m.pParameter = p;
	if (CKR_OK == rv)
		rv = fn(UL(session), &m, UL(key));
	free(p);
	return rv;
}

/* data in, output buffer with int[1] length: C_Encrypt, C_Decrypt, C_Digest, C_Sign, ... */
static jint opInOut(JNIEnv *env, CK_C_Encrypt fn, jint session, jbyteArray in, jint inOff, jint inLen,
		jbyteArray out, jint outOff, jintArray outLen)
{
	struct out o;
	CK_BYTE_PTR p;
	CK_ULONG n;
	CK_RV rv;

	rv = getBytes(env, in, inOff, inLen, &p, &n);
	if (CKR_OK == rv)
		rv = outBegin(env, &o, out, outOff, outLen);
	if (CKR_OK != rv) {
		free(p);
		return (jint) rv;
	}
	rv = fn(UL(session), p, n, o.p, &o.len);
	free(p);
	return outEnd(env, &o, rv);
}

/* output buffer only: C_EncryptFinal, C_DecryptFinal, C_DigestFinal, C_SignFinal */
static jint opOut(JNIEnv *env, CK_C_EncryptFinal fn, jint session, jbyteArray out, jint outOff,
		jintArray outLen)
{
	struct out o;
	CK_RV rv;

	rv = outBegin(env, &o, out, outOff, outLen);
	if (CKR_OK != rv) {
		free(o.p);
		return (jint) rv;
	}
	return outEnd(env, &o, fn(UL(session), o.p, &o.len));
}

/* data in only: C_DigestUpdate, C_SignUpdate, C_VerifyUpdate, C_VerifyFinal */
static CK_RV opIn(JNIEnv *env, CK_C_DigestUpdate fn, jint session, jbyteArray in, jint inOff, jint inLen)
{
	CK_BYTE_PTR p;
	CK_ULONG n;
	CK_RV rv;

	rv = getBytes(env, in, inOff, inLen, &p, &n);
	if (CKR_OK == rv)
		rv = fn(UL(session), p, n);
	free(p);
	return rv;
}

/* ---------------------------------------------------------------- general */

JNIEXPORT jint JNICALL Java_com_hp_pkcs11_Pkcs11Impl_initialize(JNIEnv *env, jobject self, jstring name)
{
	CK_C_GetFunctionList getFunctionList;
	CK_FUNCTION_LIST_PTR list = NULL;
	CK_C_INITIALIZE_ARGS args;
	const char *n;
	char *file;
	void *h;
	CK_RV rv;

	if (NULL != module)
		return CKR_CRYPTOKI_ALREADY_INITIALIZED;
	if (NULL == name)
		return HPJ_BAD_ARG;
	n = (*env)->GetStringUTFChars(env, name, NULL);
	if (NULL == n)
		return CKR_HOST_MEMORY;
	file = malloc(strlen(n) + sizeof("lib.so"));
	if (NULL != file)
		sprintf(file, "lib%s.so", n);
	(*env)->ReleaseStringUTFChars(env, name, n);
	if (NULL == file)
		return CKR_HOST_MEMORY;

	/* a plain file name: the loader path (LD_LIBRARY_PATH, ld.so.cache, system dirs) decides */
	h = dlopen(file, RTLD_NOW | RTLD_LOCAL);
	free(file);
	if (NULL == h) {
		fprintf(stderr, "HpJPkcs11: %s\n", dlerror());
		return HPJ_LIB;
	}
	getFunctionList = (CK_C_GetFunctionList) dlsym(h, "C_GetFunctionList");
	if (NULL == getFunctionList) {
		fprintf(stderr, "HpJPkcs11: %s\n", dlerror());
		dlclose(h);
		return HPJ_LIB;
	}
	rv = getFunctionList(&list);
	if (CKR_OK == rv && (NULL == list || NULL == list->C_Initialize))
		rv = HPJ_LIB;
	if (CKR_OK == rv) {
		/* the JVM calls from several threads: the module is to lock with the OS's means */
		memset(&args, 0, sizeof(args));
		args.flags = CKF_OS_LOCKING_OK;
		rv = list->C_Initialize(&args);
	}
	if (CKR_OK != rv) {
		dlclose(h);
		return (jint) rv;
	}
	vendorRegister = (CK_C_Register) dlsym(h, "C_Register");
	vendorCardTransmit = (CK_C_CardTransmit) dlsym(h, "C_CardTransmit");
	vendorReset = (CK_C_Reset) dlsym(h, "C_Reset");
	fl = list;
	module = h;
	return CKR_OK;
}

JNIEXPORT jint JNICALL Java_com_hp_pkcs11_Pkcs11Impl_cFinalize(JNIEnv *env, jobject self)
{
	void *h = module;
	CK_RV rv;
	FN(C_Finalize);

	rv = f->C_Finalize(NULL);
	fl = NULL;
	module = NULL;
	vendorRegister = NULL;
	vendorCardTransmit = NULL;
	vendorReset = NULL;
	/* a module that failed to finalize stays loaded; a later initialize starts it afresh */
	if (CKR_OK == rv)
		dlclose(h);
	return (jint) rv;
}

JNIEXPORT jint JNICALL Java_com_hp_pkcs11_Pkcs11Impl_getInfo(JNIEnv *env, jobject self, jobjectArray info)
{
	CK_INFO i;
	CK_RV rv;
	FN(C_GetInfo);

	if (NULL == info || (*env)->GetArrayLength(env, info) < 5)
		return HPJ_BAD_ARG;
	rv = f->C_GetInfo(&i);
	if (CKR_OK == rv) {
		setString(env, info, 0, hexVersion(env, i.cryptokiVersion));
		setString(env, info, 1, utf8(env, i.manufacturerID, sizeof(i.manufacturerID)));
		setString(env, info, 2, hexUlong(env, i.flags));
		setString(env, info, 3, utf8(env, i.libraryDescription, sizeof(i.libraryDescription)));
		setString(env, info, 4, hexVersion(env, i.libraryVersion));
	}
	return (jint) rv;
}

/* ---------------------------------------------------------------- slots and tokens */

JNIEXPORT jint JNICALL Java_com_hp_pkcs11_Pkcs11Impl_getSlotList(JNIEnv *env, jobject self,
		jboolean tokenPresent, jintArray slotList, jintArray count)
{
	CK_SLOT_ID_PTR ids = NULL;
	CK_ULONG n = 0, i;
	jint cnt;
	CK_RV rv;
	FN(C_GetSlotList);

	if (NULL == count || (*env)->GetArrayLength(env, count) < 1)
		return HPJ_BAD_ARG;
	if (NULL != slotList) {
		(*env)->GetIntArrayRegion(env, count, 0, 1, &cnt);
		if (cnt < 0 || cnt > (*env)->GetArrayLength(env, slotList))
			cnt = (*env)->GetArrayLength(env, slotList);
		n = cnt;
		ids = calloc(n + 1, sizeof(CK_SLOT_ID));
		if (NULL == ids)
			return CKR_HOST_MEMORY;
	}
	rv = f->C_GetSlotList(tokenPresent ? CK_TRUE : CK_FALSE, ids, &n);
	if (CKR_OK == rv || CKR_BUFFER_TOO_SMALL == rv) {
		if (CKR_OK == rv && NULL != ids) {
			for (i = 0; i < n; i++) {
				jint id = (jint) ids[i];

				(*env)->SetIntArrayRegion(env, slotList, i, 1, &id);
			}
		}
		cnt = (jint) n;
		(*env)->SetIntArrayRegion(env, count, 0, 1, &cnt);
	}
	free(ids);
	return (jint) rv;
}

JNIEXPORT jint JNICALL Java_com_hp_pkcs11_Pkcs11Impl_getSlotInfo(JNIEnv *env, jobject self, jint slotID,
		jobjectArray info)
{
	CK_SLOT_INFO i;
	CK_RV rv;
	FN(C_GetSlotInfo);

	if (NULL == info || (*env)->GetArrayLength(env, info) < 5)
		return HPJ_BAD_ARG;
	rv = f->C_GetSlotInfo(UL(slotID), &i);
	if (CKR_OK == rv) {
		setString(env, info, 0, utf8(env, i.slotDescription, sizeof(i.slotDescription)));
		setString(env, info, 1, utf8(env, i.manufacturerID, sizeof(i.manufacturerID)));
		setString(env, info, 2, hexUlong(env, i.flags));
		setString(env, info, 3, hexVersion(env, i.hardwareVersion));
		setString(env, info, 4, hexVersion(env, i.firmwareVersion));
	}
	return (jint) rv;
}

JNIEXPORT jint JNICALL Java_com_hp_pkcs11_Pkcs11Impl_getTokenInfo(JNIEnv *env, jobject self, jint slotID,
		jobjectArray info)
{
	CK_TOKEN_INFO i;
	CK_RV rv;
	FN(C_GetTokenInfo);

	if (NULL == info || (*env)->GetArrayLength(env, info) < 18)
		return HPJ_BAD_ARG;
	rv = f->C_GetTokenInfo(UL(slotID), &i);
	if (CKR_OK == rv) {
		setString(env, info, 0, utf8(env, i.label, sizeof(i.label)));
		setString(env, info, 1, utf8(env, i.manufacturerID, sizeof(i.manufacturerID)));
		setString(env, info, 2, utf8(env, i.model, sizeof(i.model)));
		setString(env, info, 3, utf8(env, i.serialNumber, sizeof(i.serialNumber)));
		setString(env, info, 4, hexUlong(env, i.flags));
		setString(env, info, 5, decUlong(env, i.ulMaxSessionCount));
		setString(env, info, 6, decUlong(env, i.ulSessionCount));
		setString(env, info, 7, decUlong(env, i.ulMaxRwSessionCount));
		setString(env, info, 8, decUlong(env, i.ulRwSessionCount));
		setString(env, info, 9, decUlong(env, i.ulMaxPinLen));
		setString(env, info, 10, decUlong(env, i.ulMinPinLen));
		setString(env, info, 11, decUlong(env, i.ulTotalPublicMemory));
		setString(env, info, 12, decUlong(env, i.ulFreePublicMemory));
		setString(env, info, 13, decUlong(env, i.ulTotalPrivateMemory));
		setString(env, info, 14, decUlong(env, i.ulFreePrivateMemory));
		setString(env, info, 15, hexVersion(env, i.hardwareVersion));
		setString(env, info, 16, hexVersion(env, i.firmwareVersion));
		setString(env, info, 17, utf8(env, i.utcTime, sizeof(i.utcTime)));
	}
	return (jint) rv;
}

JNIEXPORT jint JNICALL Java_com_hp_pkcs11_Pkcs11Impl_waitForSlotEvent(JNIEnv *env, jobject self, jint flags,
		jintArray slotID)
{
	CK_SLOT_ID slot = 0;
	CK_RV rv;
	FN(C_WaitForSlotEvent);

	if (NULL == slotID || (*env)->GetArrayLength(env, slotID) < 1)
		return HPJ_BAD_ARG;
	rv = f->C_WaitForSlotEvent(UL(flags), &slot, NULL);
	if (CKR_OK == rv) {
		jint id = (jint) slot;

		(*env)->SetIntArrayRegion(env, slotID, 0, 1, &id);
	}
	return (jint) rv;
}

JNIEXPORT jint JNICALL Java_com_hp_pkcs11_Pkcs11Impl_getMechanismList(JNIEnv *env, jobject self, jint slotID,
		jintArray mechanismList, jintArray count)
{
	CK_MECHANISM_TYPE_PTR types = NULL;
	CK_ULONG n = 0, i;
	jint cnt;
	CK_RV rv;
	FN(C_GetMechanismList);

	if (NULL == count || (*env)->GetArrayLength(env, count) < 1)
		return HPJ_BAD_ARG;
	if (NULL != mechanismList) {
		(*env)->GetIntArrayRegion(env, count, 0, 1, &cnt);
		if (cnt < 0 || cnt > (*env)->GetArrayLength(env, mechanismList))
			cnt = (*env)->GetArrayLength(env, mechanismList);
		n = cnt;
		types = calloc(n + 1, sizeof(CK_MECHANISM_TYPE));
		if (NULL == types)
			return CKR_HOST_MEMORY;
	}
	rv = f->C_GetMechanismList(UL(slotID), types, &n);
	if (CKR_OK == rv || CKR_BUFFER_TOO_SMALL == rv) {
		if (CKR_OK == rv && NULL != types) {
			for (i = 0; i < n; i++) {
				jint t = (jint) types[i];

				(*env)->SetIntArrayRegion(env, mechanismList, i, 1, &t);
			}
		}
		cnt = (jint) n;
		(*env)->SetIntArrayRegion(env, count, 0, 1, &cnt);
	}
	free(types);
	return (jint) rv;
}

/* info: { ulMinKeySize, ulMaxKeySize, flags } */
JNIEXPORT jint JNICALL Java_com_hp_pkcs11_Pkcs11Impl_getMechanismInfo(JNIEnv *env, jobject self, jint slotID,
		jint type, jintArray info)
{
	CK_MECHANISM_INFO i;
	CK_RV rv;
	FN(C_GetMechanismInfo);

	if (NULL == info || (*env)->GetArrayLength(env, info) < 3)
		return HPJ_BAD_ARG;
	rv = f->C_GetMechanismInfo(UL(slotID), UL(type), &i);
	if (CKR_OK == rv) {
		jint v[3] = { (jint) i.ulMinKeySize, (jint) i.ulMaxKeySize, (jint) i.flags };

		(*env)->SetIntArrayRegion(env, info, 0, 3, v);
	}
	return (jint) rv;
}

JNIEXPORT jint JNICALL Java_com_hp_pkcs11_Pkcs11Impl_setPIN(JNIEnv *env, jobject self, jint session,
		jbyteArray oldPin, jint oldLen, jbyteArray newPin, jint newLen)
{
	CK_BYTE_PTR o = NULL, n = NULL;
	CK_ULONG ol, nl;
	CK_RV rv;
	FN(C_SetPIN);

	rv = getBytes(env, oldPin, 0, oldLen, &o, &ol);
	if (CKR_OK == rv)
		rv = getBytes(env, newPin, 0, newLen, &n, &nl);
	if (CKR_OK == rv)
		rv = f->C_SetPIN(UL(session), o, ol, n, nl);
	free(o);
	free(n);
	return (jint) rv;
}

/* ---------------------------------------------------------------- sessions */

JNIEXPORT jint JNICALL Java_com_hp_pkcs11_Pkcs11Impl_openSession(JNIEnv *env, jobject self, jint slotID,
		jint flags, jintArray session)
{
	CK_SESSION_HANDLE h = 0;
	CK_RV rv;
	FN(C_OpenSession);

	if (NULL == session || (*env)->GetArrayLength(env, session) < 1)
		return HPJ_BAD_ARG;
	rv = f->C_OpenSession(UL(slotID), UL(flags), NULL, NULL, &h);
	if (CKR_OK == rv) {
		jint s = (jint) h;

		(*env)->SetIntArrayRegion(env, session, 0, 1, &s);
	}
	return (jint) rv;
}

JNIEXPORT jint JNICALL Java_com_hp_pkcs11_Pkcs11Impl_closeSession(JNIEnv *env, jobject self, jint session)
{
	FN(C_CloseSession);
	return (jint) f->C_CloseSession(UL(session));
}

JNIEXPORT jint JNICALL Java_com_hp_pkcs11_Pkcs11Impl_closeAllSessions(JNIEnv *env, jobject self, jint slotID)
{
	FN(C_CloseAllSessions);
	return (jint) f->C_CloseAllSessions(UL(slotID));
}

/* info: { slotID, state, flags, ulDeviceError } */
JNIEXPORT jint JNICALL Java_com_hp_pkcs11_Pkcs11Impl_getSessionInfo(JNIEnv *env, jobject self, jint session,
		jintArray info)
{
	CK_SESSION_INFO i;
	CK_RV rv;
	FN(C_GetSessionInfo);

	if (NULL == info || (*env)->GetArrayLength(env, info) < 4)
		return HPJ_BAD_ARG;
	rv = f->C_GetSessionInfo(UL(session), &i);
	if (CKR_OK == rv) {
		jint v[4] = { (jint) i.slotID, (jint) i.state, (jint) i.flags, (jint) i.ulDeviceError };

		(*env)->SetIntArrayRegion(env, info, 0, 4, v);
	}
	return (jint) rv;
}

/* A null PIN (length 0) leaves the PIN entry to the module, e.g. on a pin pad. */
JNIEXPORT jint JNICALL Java_com_hp_pkcs11_Pkcs11Impl_login(JNIEnv *env, jobject self, jint session,
		jint userType, jbyteArray pin, jint pinLen)
{
	CK_BYTE_PTR p;
	CK_ULONG n;
	CK_RV rv;
	FN(C_Login);

	rv = getBytes(env, pin, 0, pinLen, &p, &n);
	if (CKR_OK == rv)
		rv = f->C_Login(UL(session), UL(userType), p, n);
	free(p);
	return (jint) rv;
}

JNIEXPORT jint JNICALL Java_com_hp_pkcs11_Pkcs11Impl_logout(JNIEnv *env, jobject self, jint session)
{
	FN(C_Logout);
	return (jint) f->C_Logout(UL(session));
}

/* ---------------------------------------------------------------- objects */

JNIEXPORT jint JNICALL Java_com_hp_pkcs11_Pkcs11Impl_createObject(JNIEnv *env, jobject self, jint session,
		jobjectArray templ, jint count, jintArray object)
{
	CK_OBJECT_HANDLE h = 0;
	struct tmpl t;
	CK_RV rv;
	FN(C_CreateObject);

	if (NULL == object || (*env)->GetArrayLength(env, object) < 1)
		return HPJ_BAD_ARG;
	rv = tmplIn(env, &t, templ, count);
	if (CKR_OK == rv)
		rv = f->C_CreateObject(UL(session), t.a, t.n, &h);
	tmplFree(&t);
	if (CKR_OK == rv) {
		jint o = (jint) h;

		(*env)->SetIntArrayRegion(env, object, 0, 1, &o);
	}
	return (jint) rv;
}

JNIEXPORT jint JNICALL Java_com_hp_pkcs11_Pkcs11Impl_destroyObject(JNIEnv *env, jobject self, jint session,
		jint object)
{
	FN(C_DestroyObject);
	return (jint) f->C_DestroyObject(UL(session), UL(object));
}

JNIEXPORT jint JNICALL Java_com_hp_pkcs11_Pkcs11Impl_getObjectSize(JNIEnv *env, jobject self, jint session,
		jint object, jintArray size)
{
	CK_ULONG n = 0;
	CK_RV rv;
	FN(C_GetObjectSize);

	if (NULL == size || (*env)->GetArrayLength(env, size) < 1)
		return HPJ_BAD_ARG;
	rv = f->C_GetObjectSize(UL(session), UL(object), &n);
	if (CKR_OK == rv) {
		jint s = (jint) n;

		(*env)->SetIntArrayRegion(env, size, 0, 1, &s);
	}
	return (jint) rv;
}

JNIEXPORT jint JNICALL Java_com_hp_pkcs11_Pkcs11Impl_getAttributeValue(JNIEnv *env, jobject self, jint session,
		jint object, jobjectArray temp, jint count)
{
	jintArray lens = NULL;
	struct tmpl t;
	CK_RV rv;
	FN(C_GetAttributeValue);

	rv = tmplOutBegin(env, &t, temp, count, &lens);
	if (CKR_OK == rv) {
		rv = f->C_GetAttributeValue(UL(session), UL(object), t.a, t.n);
		/* these codes still report every attribute's length (and the values that fit) */
		if (CKR_OK == rv || CKR_ATTRIBUTE_SENSITIVE == rv || CKR_ATTRIBUTE_TYPE_INVALID == rv
				|| CKR_BUFFER_TOO_SMALL == rv)
			tmplOutEnd(env, &t, temp, lens);
	}
	tmplFree(&t);
	return (jint) rv;
}

JNIEXPORT jint JNICALL Java_com_hp_pkcs11_Pkcs11Impl_setAttributeValue(JNIEnv *env, jobject self, jint session,
		jint object, jobjectArray temp, jint count)
{
	struct tmpl t;
	CK_RV rv;
	FN(C_SetAttributeValue);

	rv = tmplIn(env, &t, temp, count);
	if (CKR_OK == rv)
		rv = f->C_SetAttributeValue(UL(session), UL(object), t.a, t.n);
	tmplFree(&t);
	return (jint) rv;
}

/* A null template searches for all objects. */
JNIEXPORT jint JNICALL Java_com_hp_pkcs11_Pkcs11Impl_findObjectsInit(JNIEnv *env, jobject self, jint session,
		jobjectArray templ, jint count)
{
	struct tmpl t;
	CK_RV rv;
	FN(C_FindObjectsInit);

	if (NULL == templ)
		return (jint) f->C_FindObjectsInit(UL(session), NULL, 0);
	rv = tmplIn(env, &t, templ, count);
	if (CKR_OK == rv)
		rv = f->C_FindObjectsInit(UL(session), t.a, t.n);
	tmplFree(&t);
	return (jint) rv;
}

JNIEXPORT jint JNICALL Java_com_hp_pkcs11_Pkcs11Impl_findObjects(JNIEnv *env, jobject self, jint session,
		jintArray objects, jint maxCount, jintArray count)
{
	CK_OBJECT_HANDLE_PTR h;
	CK_ULONG n = 0, i;
	jint cnt;
	CK_RV rv;
	FN(C_FindObjects);

	if (NULL == objects || NULL == count || (*env)->GetArrayLength(env, count) < 1)
		return HPJ_BAD_ARG;
	if (maxCount < 0 || maxCount > (*env)->GetArrayLength(env, objects))
		maxCount = (*env)->GetArrayLength(env, objects);
	h = calloc(maxCount + 1, sizeof(CK_OBJECT_HANDLE));
	if (NULL == h)
		return CKR_HOST_MEMORY;
	rv = f->C_FindObjects(UL(session), h, maxCount, &n);
	if (CKR_OK == rv) {
		if (n > (CK_ULONG) maxCount)
			n = maxCount;
		for (i = 0; i < n; i++) {
			jint o = (jint) h[i];

			(*env)->SetIntArrayRegion(env, objects, i, 1, &o);
		}
		cnt = (jint) n;
		(*env)->SetIntArrayRegion(env, count, 0, 1, &cnt);
	}
	free(h);
	return (jint) rv;
}

JNIEXPORT jint JNICALL Java_com_hp_pkcs11_Pkcs11Impl_findObjectsFinal(JNIEnv *env, jobject self, jint session)
{
	FN(C_FindObjectsFinal);
	return (jint) f->C_FindObjectsFinal(UL(session));
}

/* ---------------------------------------------------------------- encryption */

JNIEXPORT jint JNICALL Java_com_hp_pkcs11_Pkcs11Impl_encryptInit(JNIEnv *env, jobject self, jint session,
		jint mechanism, jbyteArray parameter, jint parameterLen, jint key)
{
	FN(C_EncryptInit);
	return (jint) opInit(env, f->C_EncryptInit, session, mechanism, parameter, parameterLen, key);
}

JNIEXPORT jint JNICALL Java_com_hp_pkcs11_Pkcs11Impl_encrypt(JNIEnv *env, jobject self, jint session,
		jbyteArray data, jint dataOffset, jint dataLen, jbyteArray encrypted, jint encryptedOffset,
		jintArray encryptedLen)
{
	FN(C_Encrypt);
	return opInOut(env, f->C_Encrypt, session, data, dataOffset, dataLen, encrypted, encryptedOffset,
			encryptedLen);
}

JNIEXPORT jint JNICALL Java_com_hp_pkcs11_Pkcs11Impl_encryptUpdate(JNIEnv *env, jobject self, jint session,
		jbyteArray data, jint dataOffset, jint dataLen, jbyteArray encrypted, jint encryptedOffset,
		jintArray encryptedLen)
{
	FN(C_EncryptUpdate);
	return opInOut(env, f->C_EncryptUpdate, session, data, dataOffset, dataLen, encrypted, encryptedOffset,
			encryptedLen);
}

JNIEXPORT jint JNICALL Java_com_hp_pkcs11_Pkcs11Impl_encryptFinal(JNIEnv *env, jobject self, jint session,
		jbyteArray last, jint lastOffset, jintArray lastLen)
{
	FN(C_EncryptFinal);
	return opOut(env, f->C_EncryptFinal, session, last, lastOffset, lastLen);
}

/* ---------------------------------------------------------------- decryption */

JNIEXPORT jint JNICALL Java_com_hp_pkcs11_Pkcs11Impl_decryptInit(JNIEnv *env, jobject self, jint session,
		jint mechanism, jbyteArray parameter, jint parameterLen, jint key)
{
	FN(C_DecryptInit);
	return (jint) opInit(env, f->C_DecryptInit, session, mechanism, parameter, parameterLen, key);
}

JNIEXPORT jint JNICALL Java_com_hp_pkcs11_Pkcs11Impl_decrypt(JNIEnv *env, jobject self, jint session,
		jbyteArray data, jint dataOffset, jint dataLen, jbyteArray decrypted, jint decryptedOffset,
		jintArray decryptedLen)
{
	FN(C_Decrypt);
	return opInOut(env, f->C_Decrypt, session, data, dataOffset, dataLen, decrypted, decryptedOffset,
			decryptedLen);
}

JNIEXPORT jint JNICALL Java_com_hp_pkcs11_Pkcs11Impl_decryptUpdate(JNIEnv *env, jobject self, jint session,
		jbyteArray data, jint dataOffset, jint dataLen, jbyteArray decrypted, jint decryptedOffset,
		jintArray decryptedLen)
{
	FN(C_DecryptUpdate);
	return opInOut(env, f->C_DecryptUpdate, session, data, dataOffset, dataLen, decrypted, decryptedOffset,
			decryptedLen);
}

JNIEXPORT jint JNICALL Java_com_hp_pkcs11_Pkcs11Impl_decryptFinal(JNIEnv *env, jobject self, jint session,
		jbyteArray last, jint lastOffset, jintArray lastLen)
{
	FN(C_DecryptFinal);
	return opOut(env, f->C_DecryptFinal, session, last, lastOffset, lastLen);
}

/* ---------------------------------------------------------------- digests */

JNIEXPORT jint JNICALL Java_com_hp_pkcs11_Pkcs11Impl_digestInit(JNIEnv *env, jobject self, jint session,
		jint mechanism, jbyteArray parameter, jint parameterLen)
{
	CK_MECHANISM m;
	CK_BYTE_PTR p;
	CK_RV rv;
	FN(C_DigestInit);

	rv = getBytes(env, parameter, 0, parameterLen, &p, &m.ulParameterLen);
	m.mechanism = UL(mechanism);
	m.pParameter = p;
	if (CKR_OK == rv)
		rv = f->C_DigestInit(UL(session), &m);
	free(p);
	return (jint) rv;
}

JNIEXPORT jint JNICALL Java_com_hp_pkcs11_Pkcs11Impl_digest(JNIEnv *env, jobject self, jint session,
		jbyteArray data, jint dataOffset, jint dataLen, jbyteArray digest, jint digestOffset,
		jintArray digestLen)
{
	FN(C_Digest);
	return opInOut(env, f->C_Digest, session, data, dataOffset, dataLen, digest, digestOffset, digestLen);
}

JNIEXPORT jint JNICALL Java_com_hp_pkcs11_Pkcs11Impl_digestUpdate(JNIEnv *env, jobject self, jint session,
		jbyteArray data, jint dataOffset, jint dataLen)
{
	FN(C_DigestUpdate);
	return (jint) opIn(env, f->C_DigestUpdate, session, data, dataOffset, dataLen);
}

JNIEXPORT jint JNICALL Java_com_hp_pkcs11_Pkcs11Impl_digestKey(JNIEnv *env, jobject self, jint session, jint key)
{
	FN(C_DigestKey);
	return (jint) f->C_DigestKey(UL(session), UL(key));
}

JNIEXPORT jint JNICALL Java_com_hp_pkcs11_Pkcs11Impl_digestFinal(JNIEnv *env, jobject self, jint session,
		jbyteArray digest, jint digestOffset, jintArray digestLen)
{
	FN(C_DigestFinal);
	return opOut(env, f->C_DigestFinal, session, digest, digestOffset, digestLen);
}

/* ---------------------------------------------------------------- signatures */

JNIEXPORT jint JNICALL Java_com_hp_pkcs11_Pkcs11Impl_signInit(JNIEnv *env, jobject self, jint session,
		jint mechanism, jbyteArray parameter, jint parameterLen, jint key)
{
	FN(C_SignInit);
	return (jint) opInit(env, f->C_SignInit, session, mechanism, parameter, parameterLen, key);
}

/* With signature null only the length is returned and the operation stays active. */
JNIEXPORT jint JNICALL Java_com_hp_pkcs11_Pkcs11Impl_sign(JNIEnv *env, jobject self, jint session,
		jbyteArray data, jint dataOffset, jint dataLen, jbyteArray signature, jint signatureOffset,
		jintArray signatureLen)
{
	FN(C_Sign);
	return opInOut(env, f->C_Sign, session, data, dataOffset, dataLen, signature, signatureOffset,
			signatureLen);
}

JNIEXPORT jint JNICALL Java_com_hp_pkcs11_Pkcs11Impl_signUpdate(JNIEnv *env, jobject self, jint session,
		jbyteArray data, jint dataOffset, jint dataLen)
{
	FN(C_SignUpdate);
	return (jint) opIn(env, f->C_SignUpdate, session, data, dataOffset, dataLen);
}

JNIEXPORT jint JNICALL Java_com_hp_pkcs11_Pkcs11Impl_signFinal(JNIEnv *env, jobject self, jint session,
		jbyteArray signature, jint signatureOffset, jintArray signatureLen)
{
	FN(C_SignFinal);
	return opOut(env, f->C_SignFinal, session, signature, signatureOffset, signatureLen);
}

JNIEXPORT jint JNICALL Java_com_hp_pkcs11_Pkcs11Impl_signRecoverInit(JNIEnv *env, jobject self, jint session,
		jint mechanism, jbyteArray parameter, jint parameterLen, jint key)
{
	FN(C_SignRecoverInit);
	return (jint) opInit(env, f->C_SignRecoverInit, session, mechanism, parameter, parameterLen, key);
}

JNIEXPORT jint JNICALL Java_com_hp_pkcs11_Pkcs11Impl_signRecover(JNIEnv *env, jobject self, jint session,
		jbyteArray data, jint dataOffset, jint dataLen, jbyteArray signature, jint signatureOffset,
		jintArray signatureLen)
{
	FN(C_SignRecover);
	return opInOut(env, f->C_SignRecover, session, data, dataOffset, dataLen, signature, signatureOffset,
			signatureLen);
}

/* ---------------------------------------------------------------- verification */

JNIEXPORT jint JNICALL Java_com_hp_pkcs11_Pkcs11Impl_verifyInit(JNIEnv *env, jobject self, jint session,
		jint mechanism, jbyteArray parameter, jint parameterLen, jint key)
{
	FN(C_VerifyInit);
	return (jint) opInit(env, f->C_VerifyInit, session, mechanism, parameter, parameterLen, key);
}

JNIEXPORT jint JNICALL Java_com_hp_pkcs11_Pkcs11Impl_verify(JNIEnv *env, jobject self, jint session,
		jbyteArray data, jint dataOffset, jint dataLen, jbyteArray signature, jint signatureOffset,
		jint signatureLen)
{
	CK_BYTE_PTR d = NULL, s = NULL;
	CK_ULONG dl, sl;
	CK_RV rv;
	FN(C_Verify);

	rv = getBytes(env, data, dataOffset, dataLen, &d, &dl);
	if (CKR_OK == rv)
		rv = getBytes(env, signature, signatureOffset, signatureLen, &s, &sl);
	if (CKR_OK == rv)
		rv = f->C_Verify(UL(session), d, dl, s, sl);
	free(d);
	free(s);
	return (jint) rv;
}

JNIEXPORT jint JNICALL Java_com_hp_pkcs11_Pkcs11Impl_verifyUpdate(JNIEnv *env, jobject self, jint session,
		jbyteArray data, jint dataOffset, jint dataLen)
{
	FN(C_VerifyUpdate);
	return (jint) opIn(env, f->C_VerifyUpdate, session, data, dataOffset, dataLen);
}

JNIEXPORT jint JNICALL Java_com_hp_pkcs11_Pkcs11Impl_verifyFinal(JNIEnv *env, jobject self, jint session,
		jbyteArray signature, jint signatureOffset, jint signatureLen)
{
	FN(C_VerifyFinal);
	return (jint) opIn(env, f->C_VerifyFinal, session, signature, signatureOffset, signatureLen);
}

JNIEXPORT jint JNICALL Java_com_hp_pkcs11_Pkcs11Impl_verifyRecoverInit(JNIEnv *env, jobject self, jint session,
		jint mechanism, jbyteArray parameter, jint parameterLen, jint key)
{
	FN(C_VerifyRecoverInit);
	return (jint) opInit(env, f->C_VerifyRecoverInit, session, mechanism, parameter, parameterLen, key);
}

JNIEXPORT jint JNICALL Java_com_hp_pkcs11_Pkcs11Impl_verifyRecover(JNIEnv *env, jobject self, jint session,
		jbyteArray signature, jint signatureOffset, jint signatureLen, jbyteArray data, jint dataOffset,
		jintArray dataLen)
{
	FN(C_VerifyRecover);
	return opInOut(env, f->C_VerifyRecover, session, signature, signatureOffset, signatureLen, data,
			dataOffset, dataLen);
}

/* ---------------------------------------------------------------- vendor functions */

/* Session.reset passes its session handle. */
JNIEXPORT jint JNICALL Java_com_hp_pkcs11_Pkcs11Impl_reset(JNIEnv *env, jobject self, jint slotID)
{
	CK_C_Reset fn = vendorReset;

	if (NULL == module)
		return CKR_CRYPTOKI_NOT_INITIALIZED;
	if (NULL == fn)
		return CKR_FUNCTION_NOT_SUPPORTED;
	return (jint) fn(UL(slotID));
}

/*
 * Session.register passes (session handle, step, input, output buffer, its size): the whole input
 * array goes in, and the output buffer's first labelLen bytes come back whatever the result.
 */
JNIEXPORT jint JNICALL Java_com_hp_pkcs11_Pkcs11Impl_register(JNIEnv *env, jobject self, jint slotID,
		jint type, jbyteArray caps, jbyteArray label, jint labelLen)
{
	CK_C_Register fn = vendorRegister;
	CK_BYTE_PTR in = NULL, out = NULL;
	CK_ULONG inLen, outLen;
	CK_RV rv;

	if (NULL == module)
		return CKR_CRYPTOKI_NOT_INITIALIZED;
	if (NULL == fn)
		return CKR_FUNCTION_NOT_SUPPORTED;
	rv = getBytes(env, caps, 0, NULL == caps ? 0 : (*env)->GetArrayLength(env, caps), &in, &inLen);
	if (CKR_OK == rv)
		rv = getBytes(env, label, 0, labelLen, &out, &outLen);
	if (CKR_OK == rv) {
		rv = fn(UL(slotID), UL(type), in, inLen, out, outLen);
		if (NULL != out)
			(*env)->SetByteArrayRegion(env, label, 0, labelLen, (jbyte *) out);
	}
	free(in);
	free(out);
	return (jint) rv;
}

/* On entry responseLen[0] is the capacity of response, on return the length of the reply. */
JNIEXPORT jint JNICALL Java_com_hp_pkcs11_Pkcs11Impl_cardTransmit(JNIEnv *env, jobject self, jint session,
		jbyteArray apdu, jint apduLen, jbyteArray response, jintArray responseLen)
{
	CK_C_CardTransmit fn = vendorCardTransmit;
	CK_BYTE_PTR p;
	CK_ULONG n;
	struct out o;
	CK_RV rv;

	if (NULL == module)
		return CKR_CRYPTOKI_NOT_INITIALIZED;
	if (NULL == fn)
		return CKR_FUNCTION_NOT_SUPPORTED;
	rv = getBytes(env, apdu, 0, apduLen, &p, &n);
	if (CKR_OK == rv)
		rv = outBegin(env, &o, response, 0, responseLen);
	if (CKR_OK != rv) {
		free(p);
		return (jint) rv;
	}
	rv = fn(UL(session), p, n, o.p, &o.len);
	free(p);
	return outEnd(env, &o, rv);
}
