/*
 * Stand-in for the card middleware "asignp11": its vendor functions C_Register (the ACOS-EPA
 * registration steps), C_CardTransmit (raw APDUs to CardOS 5.3 and ACOS-ID chips) and C_Reset,
 * with the prototypes of src/main/native/asign_vendor.h.
 *
 * Rules shared with the CCCP server stand-in (stubs/java/standin/cccp: EpaActivation for
 * C_Register, ChipActivation for the APDUs; all lengths 4-byte big-endian):
 *
 * C_Register (ACOS-EPA; the card's keys are its private key objects SK.CH.SIG, EC P-256, and
 * SK.CH.EKEY, RSA):
 *   step 0  out: the card's token "register" value: id_icc(8) epa_cardnr(8) epa_blz(3) ver_app(1)
 *   step 1  in: id_ifd(8) rnd_ifd(8). out: rnd_icc(8, random) id_icc(8)
 *           len auth_icc_sig (= SHA-256 of the input) len pk_icc_auth (= pk_ch_sig below)
 *   step 2  in: len pk_cga_auth, len auth_ifd, mac_rb(4) [mac_cp(4)] (contents not checked).
 *           out: len resp_rb, len resp_cp, where
 *             resp_rb = len pk_ch_sig | len pk_ch_ekey
 *               pk_ch_sig  = X|Y of the SIG key's point (64 bytes)
 *               pk_ch_ekey = public exponent, 0x80, zeros up to the modulus length | modulus
 *             resp_cp = mac_cp when given, else empty (length 0)
 *           So 82 PERS_INIT answers pk_ch_sig and pk_ch_ekey exactly as found in `data` (or `data_rb`).
 *   step 3  in: len sig_cert, len sig_pin_puk. sig_cert is the DER signature certificate: it
 *           becomes the value of the certificate object C.CH.SIG.
 *   step 4  out: id_icc(8) rnd_icc(8, random) vk_dec_sm(2) = 00 01
 *   step 5  in: auth_ifd(48). out: auth_icc_dec(48) = SHA-384 of the input
 *   step 6  in: len dec_cert, len dec_data, len dec_pin_puk. dec_cert is the DER encryption
 *           certificate: it becomes the value of C.CH.EKEY.
 *   Every step answers CKR_OK; malformed input gives CKR_ARGUMENTS_BAD.
 *
 * C_CardTransmit (cards with chip files, see ef/ in asignp11.c):
 *   00 A4 .. .. 02 FID  SELECT: 3F00 = MF, DFxx = that DF under the MF, else an EF in the current
 *                       DF; 9000, or 6A82 if it is not on the card.
 *   00 B0 P1 P2 Le      READ BINARY of the current EF from offset P1P2.
 *   00 B2 P1 P2 Le      READ RECORD P1 (0 = 1) of the current EF, or of short EF id P2>>3.
 *   00 84 00 00 Le      GET CHALLENGE: Le random bytes.
 *   00 82 .. .. Lc data EXTERNAL AUTHENTICATE: any data is accepted; answer SHA-256(data), 9000.
 *   .. 20 / .. 24       VERIFY / CHANGE REFERENCE DATA: 9000.
 *   .. 47 81 ..         read the public key of the current DF's key: DER SubjectPublicKeyInfo,
 *                       9000 (6A88 if the DF has none). On CardOS/ACOS-ID the SIG key is in DF01.
 *   .. D6 P1 P2 Lc data UPDATE BINARY: writes data at offset P1P2 of the current EF, then answers
 *                       like any other command:
 *   anything else       99 02 90 00 8E 08 | MAC | 90 00, where
 *                       MAC = the first 8 bytes of SHA-256 over the whole command APDU as sent.
 *   So a persodata record (EF | L | CMD | MAC) carries MAC = SHA-256(CMD)[0..8], and server-made
 *   APDUs (mac_request, sig_set_tpin, card_set_pin/puk, getVersionCmd) get 9000 with data.
 *   A command shorter than 4 bytes, or with a wrong Lc, gets 6700.
 *   The chips' files: MF 3F00 with EF 2F02 (chip serial = id_icc), D001 (CIN/CSN), 0032 (version
 *   record); DF01 (SIG) with EF C000 (C.CH.SIG), C608 (C.CA.DS) and C609 (C.RCA.DS); DF02 (ENC)
 *   with EF 2F01 (C.CH.EKEY) and 2F02; DF03 with EF C002 (PERSONENBINDUNG); ACOS-ID also DF06 and
 *   EF.ATR (short id 1D, record 3). A certificate written with UPDATE BINARY into C000, C608,
 *   C609 or 2F01 (DER, in chunks of at most 255 bytes) appears as that PKCS#11 certificate
 *   object. A mac_request of 00 47 81 00 00 in DF01 (182/282) gets the SIG key for SmPuKss,
 *   which the server may certify.
 *
 * C_Reset: the chip returns to the MF and the token is logged out.
 */
#define _GNU_SOURCE
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#include <openssl/core_names.h>
#include <openssl/rand.h>
#include <openssl/sha.h>
#include <openssl/x509.h>

#include "asignp11.h"
#include "asign_vendor.h"

/* ---------------------------------------------------------------- C_Register */

typedef struct {
	unsigned char *b;
	size_t n, cap;
	int over;
} buf_t;

static void put(buf_t *o, const void *v, size_t n)
{
	if (o->n + n > o->cap) {
		o->over = 1;
		return;
	}
	memcpy(o->b + o->n, v, n);
	o->n += n;
}

static void put_len(buf_t *o, size_t v, const void *data)
{
	unsigned char l[4] = { (unsigned char)(v >> 24), (unsigned char)(v >> 16), (unsigned char)(v >> 8),
		(unsigned char)v };
	put(o, l, 4);
	if (data)
		put(o, data, v);
}

/* Next length-prefixed field of in; NULL when malformed. */
static const unsigned char *get_field(const unsigned char *in, size_t n, size_t *pos, size_t *len)
{
	if (*pos + 4 > n)
		return NULL;
	const unsigned char *p = in + *pos;
	size_t l = (size_t)p[0] << 24 | (size_t)p[1] << 16 | (size_t)p[2] << 8 | p[3];
	if (l > n - *pos - 4)
		return NULL;
	*pos += 4 + l;
	*len = l;
	return p + 4;
}

static EVP_PKEY *card_key(sa_card *c, const char *label)
{
	sa_obj *o = sa_obj_find_label(c, CKO_PRIVATE_KEY, label);
	return o ? sa_obj_key(c, o) : NULL;
}

static int pk_ch_sig(sa_card *c, unsigned char *out)
{
	unsigned char pt[65];
	size_t n;
	EVP_PKEY *k = card_key(c, "SK.CH.SIG");
	if (!k || !EVP_PKEY_get_octet_string_param(k, OSSL_PKEY_PARAM_PUB_KEY, pt, sizeof pt, &n) || n != 65)
		return -1;
	memcpy(out, pt + 1, 64);
	return 0;
}

static int put_pk_ch_ekey(sa_card *c, buf_t *o)
{
	EVP_PKEY *k = card_key(c, "SK.CH.EKEY");
	BIGNUM *n = NULL, *e = NULL;
	if (!k || !EVP_PKEY_get_bn_param(k, OSSL_PKEY_PARAM_RSA_N, &n) ||
			!EVP_PKEY_get_bn_param(k, OSSL_PKEY_PARAM_RSA_E, &e)) {
		BN_free(n);
		return -1;
	}
	size_t half = BN_num_bytes(n);
	unsigned char *v = calloc(2, half);
	int el = BN_bn2bin(e, v);
	v[el] = 0x80;
	BN_bn2bin(n, v + half);
	put_len(o, 2 * half, v);
	free(v);
	BN_free(n);
	BN_free(e);
	return 0;
}

static int store_cert(sa_card *c, const char *label, const unsigned char *v, size_t n)
{
	sa_obj *o = sa_obj_find_label(c, CKO_CERTIFICATE, label);
	return o ? sa_obj_set_value(c, o, v, n) : -1;
}

static CK_RV do_register(sa_card *c, CK_ULONG step, const unsigned char *in, size_t n, buf_t *o)
{
	const unsigned char *id_icc = c->reg0;
	unsigned char rnd[8], md[SHA384_DIGEST_LENGTH], sig[64];
	size_t pos = 0, l1, l2, l3;
	const unsigned char *f1, *f2, *f3;

	switch (step) {
	case 0:
		put(o, c->reg0, sizeof c->reg0);
		return CKR_OK;
	case 1:
		if (n != 16 || pk_ch_sig(c, sig))
			return CKR_ARGUMENTS_BAD;
		RAND_bytes(rnd, sizeof rnd);
		SHA256(in, n, md);
		put(o, rnd, 8);
		put(o, id_icc, 8);
		put_len(o, SHA256_DIGEST_LENGTH, md);
		put_len(o, sizeof sig, sig);
		return CKR_OK;
	case 2: {
		f1 = get_field(in, n, &pos, &l1);
		f2 = get_field(in, n, &pos, &l2);
		if (!f1 || !f2 || (n - pos != 4 && n - pos != 8) || pk_ch_sig(c, sig))
			return CKR_ARGUMENTS_BAD;
		const unsigned char *mac_cp = n - pos == 8 ? in + pos + 4 : NULL;
		buf_t rb = { malloc(2048), 0, 2048, 0 };
		put_len(&rb, sizeof sig, sig);
		if (put_pk_ch_ekey(c, &rb)) {
			free(rb.b);
			return CKR_ARGUMENTS_BAD;
		}
		put_len(o, rb.n, rb.b);
		put_len(o, mac_cp ? 4 : 0, mac_cp);
		free(rb.b);
		return CKR_OK;
	}
	case 3:
		f1 = get_field(in, n, &pos, &l1);
		f2 = get_field(in, n, &pos, &l2);
		if (!f1 || !f2 || pos != n)
			return CKR_ARGUMENTS_BAD;
		return store_cert(c, "C.CH.SIG", f1, l1) ? CKR_DEVICE_ERROR : CKR_OK;
	case 4:
		RAND_bytes(rnd, sizeof rnd);
		put(o, id_icc, 8);
		put(o, rnd, 8);
		put(o, "\x00\x01", 2);
		return CKR_OK;
	case 5:
		if (n != 48)
			return CKR_ARGUMENTS_BAD;
		SHA384(in, n, md);
		put(o, md, SHA384_DIGEST_LENGTH);
		return CKR_OK;
	case 6:
		f1 = get_field(in, n, &pos, &l1);
		f2 = get_field(in, n, &pos, &l2);
		f3 = get_field(in, n, &pos, &l3);
		if (!f1 || !f2 || !f3 || pos != n)
			return CKR_ARGUMENTS_BAD;
		return store_cert(c, "C.CH.EKEY", f1, l1) ? CKR_DEVICE_ERROR : CKR_OK;
	}
	return CKR_ARGUMENTS_BAD;
}

CK_RV C_Register(CK_SESSION_HANDLE hSession, CK_ULONG ulStep, CK_BYTE_PTR pIn, CK_ULONG ulInLen,
		CK_BYTE_PTR pOut, CK_ULONG ulOutLen)
{
	CK_RV rv;
	sa_lock();
	sa_card *c = sa_session_card(hSession, NULL, &rv);
	if (c && !c->has_reg)
		rv = CKR_FUNCTION_NOT_SUPPORTED;
	if (!rv) {
		buf_t o = { pOut, 0, pOut ? ulOutLen : 0, 0 };
		rv = do_register(c, ulStep, pIn, pIn ? ulInLen : 0, &o);
		if (!rv && o.over)
			rv = CKR_BUFFER_TOO_SMALL;
	}
	sa_unlock();
	return rv;
}

/* ---------------------------------------------------------------- C_CardTransmit */

static void chip_path(sa_card *c, char *path, size_t cap, const char *name)
{
	snprintf(path, cap, "%s/ef/%s/%s", c->dir, c->cur_df, name);
}

static int exists(const char *path)
{
	return !access(path, F_OK);
}

static void sw(buf_t *o, unsigned int w)
{
	unsigned char b[2] = { (unsigned char)(w >> 8), (unsigned char)w };
	put(o, b, 2);
}

static void select_file(sa_card *c, const unsigned char *fid, buf_t *o)
{
	char name[8], path[PATH_MAX + 64];
	snprintf(name, sizeof name, "%02X%02X", fid[0], fid[1]);
	if (!strcmp(name, "3F00")) {
		strcpy(c->cur_df, "3F00");
		c->cur_ef[0] = 0;
		sw(o, 0x9000);
		return;
	}
	if (fid[0] == 0xDF) {
		snprintf(path, sizeof path, "%s/ef/3F00/%s", c->dir, name);
		struct stat st;
		if (stat(path, &st) || !S_ISDIR(st.st_mode)) {
			sw(o, 0x6A82);
			return;
		}
		snprintf(c->cur_df, sizeof c->cur_df, "3F00/%s", name);
		c->cur_ef[0] = 0;
		sw(o, 0x9000);
		return;
	}
	char rec[16];
	snprintf(rec, sizeof rec, "%s.1", name);
	chip_path(c, path, sizeof path, name);
	int found = exists(path);
	chip_path(c, path, sizeof path, rec);
	found |= exists(path);
	if (!found) {
		sw(o, 0x6A82);
		return;
	}
	strcpy(c->cur_ef, name);
	sw(o, 0x9000);
}

static void send_file(const char *path, size_t off, size_t max, buf_t *o)
{
	unsigned char *v;
	size_t n;
	if (sa_read_file(path, &v, &n)) {
		sw(o, 0x6A82);
		return;
	}
	if (off > n) {
		sw(o, 0x6B00);
	} else {
		put(o, v + off, n - off < max ? n - off : max);
		sw(o, 0x9000);
	}
	free(v);
}

static void update_binary(sa_card *c, size_t off, const unsigned char *data, size_t len)
{
	char path[PATH_MAX + 64];
	unsigned char *v = NULL;
	size_t n = 0;
	chip_path(c, path, sizeof path, c->cur_ef);
	sa_read_file(path, &v, &n);
	if (off + len > n) {
		v = realloc(v, off + len);
		memset(v + n, 0, off + len - n);
		n = off + len;
	}
	memcpy(v + off, data, len);
	sa_write_file(path, v, n);
	free(v);
}

static void read_public_key(sa_card *c, buf_t *o)
{
	for (int i = 0; i < c->nobj; i++) {
		sa_obj *k = &c->obj[i];
		if (k->cls != CKO_PRIVATE_KEY || strcmp(k->df, c->cur_df) || !sa_obj_key(c, k))
			continue;
		unsigned char *der = NULL;
		int n = i2d_PUBKEY(k->pkey, &der);
		if (n > 0)
			put(o, der, n);
		OPENSSL_free(der);
		sw(o, 0x9000);
		return;
	}
	sw(o, 0x6A88);
}

static void transmit(sa_card *c, const unsigned char *a, size_t n, buf_t *o)
{
	char path[PATH_MAX + 64], name[16];
	unsigned char md[SHA256_DIGEST_LENGTH];
	size_t lc = 0, le = 0;
	const unsigned char *data = NULL;

	if (n < 4) {
		sw(o, 0x6700);
		return;
	}
	if (n == 5) {
		le = a[4] ? a[4] : 256;
	} else if (n > 5) {
		lc = a[4];
		data = a + 5;
		if (!lc || (5 + lc != n && 6 + lc != n)) {
			sw(o, 0x6700);
			return;
		}
		if (6 + lc == n)
			le = a[n - 1] ? a[n - 1] : 256;
	}
	unsigned char ins = a[1], p1 = a[2], p2 = a[3];

	switch (ins) {
	case 0xA4:
		if (lc != 2)
			sw(o, 0x6700);
		else
			select_file(c, data, o);
		return;
	case 0xB0:
		if (!c->cur_ef[0]) {
			sw(o, 0x6986);
			return;
		}
		chip_path(c, path, sizeof path, c->cur_ef);
		send_file(path, (size_t)p1 << 8 | p2, le ? le : 256, o);
		return;
	case 0xB2:
		if (p2 >> 3)
			snprintf(name, sizeof name, "SFI%02X.%d", p2 >> 3, p1 ? p1 : 1);
		else if (c->cur_ef[0])
			snprintf(name, sizeof name, "%s.%d", c->cur_ef, p1 ? p1 : 1);
		else {
			sw(o, 0x6986);
			return;
		}
		chip_path(c, path, sizeof path, name);
		send_file(path, 0, 256, o);
		return;
	case 0x84: {
		unsigned char rnd[256];
		size_t k = le ? le : 8;
		RAND_bytes(rnd, (int)k);
		put(o, rnd, k);
		sw(o, 0x9000);
		return;
	}
	case 0x82:
		SHA256(data, lc, md);
		put(o, md, sizeof md);
		sw(o, 0x9000);
		return;
	case 0x20:
	case 0x24:
		sw(o, 0x9000);
		return;
	case 0x47:
		if (p1 == 0x81) {
			read_public_key(c, o);
			return;
		}
		break;
	case 0xD6:
		if (!c->cur_ef[0]) {
			sw(o, 0x6986);
			return;
		}
		update_binary(c, (size_t)p1 << 8 | p2, data, lc);
		break;
	}
	SHA256(a, n, md);
	put(o, "\x99\x02\x90\x00\x8E\x08", 6);
	put(o, md, 8);
	sw(o, 0x9000);
}

CK_RV C_CardTransmit(CK_SESSION_HANDLE hSession, CK_BYTE_PTR pApdu, CK_ULONG ulApduLen,
		CK_BYTE_PTR pResponse, CK_ULONG_PTR pulResponseLen)
{
	CK_RV rv;
	if (!pulResponseLen || !pResponse)
		return CKR_ARGUMENTS_BAD;
	sa_lock();
	sa_card *c = sa_session_card(hSession, NULL, &rv);
	if (c && !c->has_ef)
		rv = CKR_FUNCTION_NOT_SUPPORTED;
	if (!rv) {
		unsigned char tmp[4096];
		buf_t o = { tmp, 0, sizeof tmp, 0 };
		transmit(c, pApdu, pApdu ? ulApduLen : 0, &o);
		if (o.n > *pulResponseLen) {
			rv = CKR_BUFFER_TOO_SMALL;
		} else {
			memcpy(pResponse, tmp, o.n);
			*pulResponseLen = o.n;
		}
	}
	sa_unlock();
	return rv;
}

CK_RV C_Reset(CK_SESSION_HANDLE hSession)
{
	CK_RV rv;
	sa_lock();
	sa_card *c = sa_session_card(hSession, NULL, &rv);
	if (c) {
		strcpy(c->cur_df, "3F00");
		c->cur_ef[0] = 0;
		c->logged_in = 0;
	}
	sa_unlock();
	return rv;
}

/* The definitions must match the vendor header's function types. */
static CK_C_Register check_register __attribute__((unused)) = C_Register;
static CK_C_CardTransmit check_transmit __attribute__((unused)) = C_CardTransmit;
static CK_C_Reset check_reset __attribute__((unused)) = C_Reset;
