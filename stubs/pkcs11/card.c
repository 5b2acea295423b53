/*
 * Stand-in for the card middleware "asignp11": the cards themselves. A card is a directory
 * $ASIGNP11_HOME/cards/<NAME> (layout at the top of asignp11.c); this file reads its token
 * description and objects, derives the PKCS#11 attributes and writes changed values back.
 */
#define _GNU_SOURCE
#include <dirent.h>
#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#include <openssl/core_names.h>
#include <openssl/objects.h>
#include <openssl/pem.h>
#include <openssl/x509.h>

#include "asignp11.h"

int sa_read_file(const char *path, unsigned char **out, size_t *len)
{
	FILE *f = fopen(path, "rb");
	if (!f)
		return -1;
	size_t cap = 4096, n = 0;
	unsigned char *b = malloc(cap);
	size_t r;
	while ((r = fread(b + n, 1, cap - n, f)) > 0) {
		n += r;
		if (n == cap)
			b = realloc(b, cap *= 2);
	}
	fclose(f);
	*out = b;
	*len = n;
	return 0;
}

int sa_write_file(const char *path, const unsigned char *v, size_t len)
{
	char tmp[PATH_MAX + 8];
	snprintf(tmp, sizeof tmp, "%s.tmp", path);
	FILE *f = fopen(tmp, "wb");
	if (!f)
		return -1;
	if (len && fwrite(v, 1, len, f) != len) {
		fclose(f);
		return -1;
	}
	if (fclose(f))
		return -1;
	return rename(tmp, path);
}

static int hex_decode(const char *s, unsigned char *out, size_t max, size_t *len)
{
	size_t n = 0;
	while (s[0] && s[1] && n < max) {
		unsigned int v;
		if (sscanf(s, "%2x", &v) != 1)
			return -1;
		out[n++] = (unsigned char)v;
		s += 2;
	}
	*len = n;
	return 0;
}

static void copy_field(char *dst, size_t cap, const char *src)
{
	snprintf(dst, cap, "%s", src);
}

/* Reads key=value lines; calls fn for each. */
static int read_kv(const char *path, void (*fn)(void *, const char *, const char *), void *ctx)
{
	FILE *f = fopen(path, "r");
	if (!f)
		return -1;
	char line[1024];
	while (fgets(line, sizeof line, f)) {
		line[strcspn(line, "\r\n")] = 0;
		char *eq = strchr(line, '=');
		if (!eq || line[0] == '#')
			continue;
		*eq = 0;
		fn(ctx, line, eq + 1);
	}
	fclose(f);
	return 0;
}

static void token_kv(void *ctx, const char *k, const char *v)
{
	sa_card *c = ctx;
	size_t n;
	if (!strcmp(k, "label"))
		copy_field(c->label, sizeof c->label, v);
	else if (!strcmp(k, "manufacturer"))
		copy_field(c->manufacturer, sizeof c->manufacturer, v);
	else if (!strcmp(k, "model"))
		copy_field(c->model, sizeof c->model, v);
	else if (!strcmp(k, "serial"))
		copy_field(c->serial, sizeof c->serial, v);
	else if (!strcmp(k, "register"))
		c->has_reg = !hex_decode(v, c->reg0, sizeof c->reg0, &n) && n == sizeof c->reg0;
}

static CK_OBJECT_CLASS class_of(const char *v)
{
	if (!strcmp(v, "certificate"))
		return CKO_CERTIFICATE;
	if (!strcmp(v, "public_key"))
		return CKO_PUBLIC_KEY;
	if (!strcmp(v, "private_key"))
		return CKO_PRIVATE_KEY;
	return CKO_DATA;
}

static const char *class_name(CK_OBJECT_CLASS cls)
{
	switch (cls) {
	case CKO_CERTIFICATE: return "certificate";
	case CKO_PUBLIC_KEY: return "public_key";
	case CKO_PRIVATE_KEY: return "private_key";
	default: return "data";
	}
}

static void obj_kv(void *ctx, const char *k, const char *v)
{
	sa_obj *o = ctx;
	if (!strcmp(k, "class"))
		o->cls = class_of(v);
	else if (!strcmp(k, "label"))
		copy_field(o->label, sizeof o->label, v);
	else if (!strcmp(k, "id"))
		hex_decode(v, o->id, sizeof o->id, &o->id_len);
	else if (!strcmp(k, "key"))
		copy_field(o->key, sizeof o->key, v);
	else if (!strcmp(k, "file"))
		copy_field(o->file, sizeof o->file, v);
	else if (!strcmp(k, "df"))
		copy_field(o->df, sizeof o->df, v);
}

static int obj_cmp(const void *a, const void *b)
{
	return ((const sa_obj *)a)->num - ((const sa_obj *)b)->num;
}

sa_card *sa_card_load(const char *name)
{
	char path[PATH_MAX + 64];
	sa_card *c = calloc(1, sizeof *c);
	copy_field(c->name, sizeof c->name, name);
	snprintf(c->dir, sizeof c->dir, "%s/cards/%s", sa_home, name);
	snprintf(path, sizeof path, "%s/token", c->dir);
	if (read_kv(path, token_kv, c)) {
		free(c);
		return NULL;
	}
	snprintf(path, sizeof path, "%s/ef", c->dir);
	c->has_ef = !access(path, F_OK);
	strcpy(c->cur_df, "3F00");

	snprintf(path, sizeof path, "%s/objects", c->dir);
	DIR *d = opendir(path);
	struct dirent *e;
	while (d && (e = readdir(d)) && c->nobj < SA_MAX_OBJ) {
		char *end;
		long num = strtol(e->d_name, &end, 10);
		if (end == e->d_name || *end || num <= 0 || num > 0xFFFF)
			continue;
		sa_obj *o = &c->obj[c->nobj];
		memset(o, 0, sizeof *o);
		o->num = (int)num;
		snprintf(path, sizeof path, "%s/objects/%s", c->dir, e->d_name);
		if (!read_kv(path, obj_kv, o))
			c->nobj++;
	}
	if (d)
		closedir(d);
	qsort(c->obj, c->nobj, sizeof c->obj[0], obj_cmp);
	return c;
}

void sa_card_free(sa_card *c)
{
	if (!c)
		return;
	for (int i = 0; i < c->nobj; i++)
		EVP_PKEY_free(c->obj[i].pkey);
	free(c);
}

sa_obj *sa_obj_find_num(sa_card *c, int num)
{
	for (int i = 0; i < c->nobj; i++)
		if (c->obj[i].num == num)
			return &c->obj[i];
	return NULL;
}

sa_obj *sa_obj_find_label(sa_card *c, CK_OBJECT_CLASS cls, const char *label)
{
	for (int i = 0; i < c->nobj; i++)
		if (c->obj[i].cls == cls && !strcmp(c->obj[i].label, label))
			return &c->obj[i];
	return NULL;
}

EVP_PKEY *sa_obj_key(sa_card *c, sa_obj *o)
{
	if (o->pkey || !o->key[0])
		return o->pkey;
	char path[PATH_MAX + 64];
	snprintf(path, sizeof path, "%s/%s", c->dir, o->key);
	FILE *f = fopen(path, "r");
	if (!f)
		return NULL;
	o->pkey = PEM_read_PrivateKey(f, NULL, NULL, NULL);
	if (!o->pkey) {
		rewind(f);
		o->pkey = PEM_read_PUBKEY(f, NULL, NULL, NULL);
	}
	fclose(f);
	return o->pkey;
}

static void value_path(sa_card *c, sa_obj *o, char *path, size_t cap)
{
	if (o->file[0])
		snprintf(path, cap, "%s/ef/%s", c->dir, o->file);
	else
		snprintf(path, cap, "%s/objects/%d.value", c->dir, o->num);
}

/* DER length of an element at b, or 0 if b does not start with a well-formed SEQUENCE. */
static size_t der_len(const unsigned char *b, size_t n)
{
	if (n < 2 || b[0] != 0x30)
		return 0;
	size_t len, hdr;
	if (b[1] < 0x80) {
		len = b[1];
		hdr = 2;
	} else {
		int k = b[1] & 0x7F;
		if (k < 1 || k > 3 || n < 2 + (size_t)k)
			return 0;
		len = 0;
		for (int i = 0; i < k; i++)
			len = len << 8 | b[2 + i];
		hdr = 2 + k;
	}
	return hdr + len <= n ? hdr + len : 0;
}

int sa_obj_value(sa_card *c, sa_obj *o, unsigned char **out, size_t *len)
{
	char path[PATH_MAX + 64];
	value_path(c, o, path, sizeof path);
	if (sa_read_file(path, out, len))
		return -1;
	/* A chip file is larger than the certificate it holds: cut at the DER end. */
	if (o->file[0] && o->cls == CKO_CERTIFICATE)
		*len = der_len(*out, *len);
	return 0;
}

int sa_obj_visible(sa_card *c, sa_obj *o)
{
	if (o->cls != CKO_CERTIFICATE && o->cls != CKO_DATA)
		return 1;
	unsigned char *v;
	size_t n;
	if (sa_obj_value(c, o, &v, &n))
		return 0;
	free(v);
	return n > 0;
}

int sa_obj_set_value(sa_card *c, sa_obj *o, const unsigned char *v, size_t len)
{
	char path[PATH_MAX + 64];
	value_path(c, o, path, sizeof path);
	return sa_write_file(path, v, len);
}

static int write_obj_file(sa_card *c, sa_obj *o)
{
	char path[PATH_MAX + 64], line[512];
	int n = snprintf(line, sizeof line, "class=%s\nlabel=%s\nid=", class_name(o->cls), o->label);
	for (size_t i = 0; i < o->id_len; i++)
		n += snprintf(line + n, sizeof line - n, "%02X", o->id[i]);
	n += snprintf(line + n, sizeof line - n, "\n");
	snprintf(path, sizeof path, "%s/objects/%d", c->dir, o->num);
	return sa_write_file(path, (unsigned char *)line, n);
}

sa_obj *sa_obj_create(sa_card *c, CK_OBJECT_CLASS cls, const char *label,
		const unsigned char *id, size_t id_len, const unsigned char *v, size_t len)
{
	if (c->nobj >= SA_MAX_OBJ || id_len > sizeof c->obj[0].id)
		return NULL;
	int num = c->nobj ? c->obj[c->nobj - 1].num + 1 : 1;
	sa_obj *o = &c->obj[c->nobj];
	memset(o, 0, sizeof *o);
	o->num = num;
	o->cls = cls;
	copy_field(o->label, sizeof o->label, label);
	memcpy(o->id, id, id_len);
	o->id_len = id_len;
	if (sa_obj_set_value(c, o, v, len) || write_obj_file(c, o))
		return NULL;
	c->nobj++;
	return o;
}

int sa_obj_destroy(sa_card *c, sa_obj *o)
{
	char path[PATH_MAX + 64];
	snprintf(path, sizeof path, "%s/objects/%d", c->dir, o->num);
	if (unlink(path))
		return -1;
	if (!o->file[0]) {
		snprintf(path, sizeof path, "%s/objects/%d.value", c->dir, o->num);
		unlink(path);
	}
	EVP_PKEY_free(o->pkey);
	int i = (int)(o - c->obj);
	memmove(&c->obj[i], &c->obj[i + 1], (c->nobj - i - 1) * sizeof c->obj[0]);
	c->nobj--;
	return 0;
}

static CK_RV put_bytes(const void *v, size_t n, unsigned char **out, size_t *len)
{
	*out = malloc(n ? n : 1);
	memcpy(*out, v, n);
	*len = n;
	return CKR_OK;
}

static CK_RV put_ulong(CK_ULONG v, unsigned char **out, size_t *len)
{
	return put_bytes(&v, sizeof v, out, len);
}

static CK_RV put_bool(int v, unsigned char **out, size_t *len)
{
	CK_BBOOL b = v ? CK_TRUE : CK_FALSE;
	return put_bytes(&b, 1, out, len);
}

static CK_RV put_bn(EVP_PKEY *k, const char *param, unsigned char **out, size_t *len)
{
	BIGNUM *bn = NULL;
	if (!EVP_PKEY_get_bn_param(k, param, &bn))
		return CKR_ATTRIBUTE_TYPE_INVALID;
	*len = BN_num_bytes(bn);
	*out = malloc(*len ? *len : 1);
	BN_bn2bin(bn, *out);
	BN_free(bn);
	return CKR_OK;
}

static CK_RV key_attr(EVP_PKEY *k, CK_ATTRIBUTE_TYPE type, unsigned char **out, size_t *len)
{
	int rsa = EVP_PKEY_get_base_id(k) == EVP_PKEY_RSA;
	switch (type) {
	case CKA_KEY_TYPE:
		return put_ulong(rsa ? CKK_RSA : CKK_EC, out, len);
	case CKA_MODULUS:
		return rsa ? put_bn(k, OSSL_PKEY_PARAM_RSA_N, out, len) : CKR_ATTRIBUTE_TYPE_INVALID;
	case CKA_PUBLIC_EXPONENT:
		return rsa ? put_bn(k, OSSL_PKEY_PARAM_RSA_E, out, len) : CKR_ATTRIBUTE_TYPE_INVALID;
	case CKA_MODULUS_BITS:
		return rsa ? put_ulong(EVP_PKEY_get_bits(k), out, len) : CKR_ATTRIBUTE_TYPE_INVALID;
	case CKA_EC_PARAMS: {
		char group[64];
		if (rsa || !EVP_PKEY_get_utf8_string_param(k, OSSL_PKEY_PARAM_GROUP_NAME, group, sizeof group, NULL))
			return CKR_ATTRIBUTE_TYPE_INVALID;
		ASN1_OBJECT *oid = OBJ_nid2obj(OBJ_sn2nid(group));
		unsigned char *der = NULL;
		int n = oid ? i2d_ASN1_OBJECT(oid, &der) : -1;
		if (n <= 0)
			return CKR_ATTRIBUTE_TYPE_INVALID;
		put_bytes(der, n, out, len);
		OPENSSL_free(der);
		return CKR_OK;
	}
	case CKA_EC_POINT: {
		unsigned char pt[133];
		size_t n;
		if (rsa || !EVP_PKEY_get_octet_string_param(k, OSSL_PKEY_PARAM_PUB_KEY, pt, sizeof pt, &n))
			return CKR_ATTRIBUTE_TYPE_INVALID;
		*out = malloc(n + 2);
		(*out)[0] = 0x04; /* DER OCTET STRING */
		(*out)[1] = (unsigned char)n;
		memcpy(*out + 2, pt, n);
		*len = n + 2;
		return CKR_OK;
	}
	}
	return CKR_ATTRIBUTE_TYPE_INVALID;
}

static CK_RV cert_attr(const unsigned char *v, size_t n, CK_ATTRIBUTE_TYPE type,
		unsigned char **out, size_t *len)
{
	const unsigned char *p = v;
	X509 *x = d2i_X509(NULL, &p, (long)n);
	if (!x)
		return CKR_ATTRIBUTE_TYPE_INVALID;
	unsigned char *der = NULL;
	int dn = -1;
	if (type == CKA_SUBJECT)
		dn = i2d_X509_NAME(X509_get_subject_name(x), &der);
	else if (type == CKA_ISSUER)
		dn = i2d_X509_NAME(X509_get_issuer_name(x), &der);
	else if (type == CKA_SERIAL_NUMBER)
		dn = i2d_ASN1_INTEGER(X509_get_serialNumber(x), &der);
	X509_free(x);
	if (dn <= 0)
		return CKR_ATTRIBUTE_TYPE_INVALID;
	put_bytes(der, dn, out, len);
	OPENSSL_free(der);
	return CKR_OK;
}

CK_RV sa_obj_attr(sa_card *c, sa_obj *o, CK_ATTRIBUTE_TYPE type, unsigned char **out, size_t *len)
{
	switch (type) {
	case CKA_CLASS:
		return put_ulong(o->cls, out, len);
	case CKA_TOKEN:
	case CKA_MODIFIABLE:
		return put_bool(1, out, len);
	case CKA_PRIVATE:
		return put_bool(o->cls == CKO_PRIVATE_KEY, out, len);
	case CKA_LABEL:
		return put_bytes(o->label, strlen(o->label), out, len);
	}
	if (o->cls == CKO_DATA || o->cls == CKO_CERTIFICATE) {
		if (type == CKA_CERTIFICATE_TYPE && o->cls == CKO_CERTIFICATE)
			return put_ulong(CKC_X_509, out, len);
		if (type == CKA_ID && o->cls == CKO_CERTIFICATE)
			return put_bytes(o->id, o->id_len, out, len);
		if (type != CKA_VALUE && (o->cls == CKO_DATA ||
				(type != CKA_SUBJECT && type != CKA_ISSUER && type != CKA_SERIAL_NUMBER)))
			return CKR_ATTRIBUTE_TYPE_INVALID;
		unsigned char *v;
		size_t n;
		if (sa_obj_value(c, o, &v, &n))
			return CKR_ATTRIBUTE_TYPE_INVALID;
		if (type == CKA_VALUE) {
			*out = v;
			*len = n;
			return CKR_OK;
		}
		CK_RV rv = cert_attr(v, n, type, out, len);
		free(v);
		return rv;
	}
	/* keys */
	int priv = o->cls == CKO_PRIVATE_KEY;
	switch (type) {
	case CKA_ID:
		return put_bytes(o->id, o->id_len, out, len);
	case CKA_SIGN:
	case CKA_DECRYPT:
	case CKA_SENSITIVE:
	case CKA_ALWAYS_SENSITIVE:
		return priv ? put_bool(1, out, len) : CKR_ATTRIBUTE_TYPE_INVALID;
	case CKA_EXTRACTABLE:
	case CKA_NEVER_EXTRACTABLE:
		return priv ? put_bool(type == CKA_NEVER_EXTRACTABLE, out, len) : CKR_ATTRIBUTE_TYPE_INVALID;
	case CKA_VERIFY:
	case CKA_ENCRYPT:
		return priv ? CKR_ATTRIBUTE_TYPE_INVALID : put_bool(1, out, len);
	case CKA_VALUE:
	case CKA_PRIVATE_EXPONENT:
	case CKA_PRIME_1:
	case CKA_PRIME_2:
		return priv ? CKR_ATTRIBUTE_SENSITIVE : CKR_ATTRIBUTE_TYPE_INVALID;
	}
	EVP_PKEY *k = sa_obj_key(c, o);
	if (!k)
		return CKR_ATTRIBUTE_TYPE_INVALID;
	return key_attr(k, type, out, len);
}
