/*
 * Stand-in for the card middleware "asignp11" (PKCS#11 module with card readers and cards):
 * shared declarations of the stand-in's three parts, asignp11.c (the PKCS#11 functions),
 * card.c (the cards' files) and vendor.c (C_Register, C_CardTransmit, C_Reset).
 * The state layout is described at the top of asignp11.c.
 */
#ifndef ASIGNP11_STANDIN_H
#define ASIGNP11_STANDIN_H

#include <limits.h>
#include <stddef.h>
#include <openssl/evp.h>

#include "pkcs11.h"

#define SA_SLOTS 2
#define SA_MAX_OBJ 64

/* Object handle: slot in the upper half, the object's file number in the lower. */
#define SA_HANDLE(slot, num) ((CK_OBJECT_HANDLE)(((slot) + 1) << 16 | (num)))

typedef struct {
	int num;                   /* objects/<num> */
	CK_OBJECT_CLASS cls;
	char label[64];
	unsigned char id[32];
	size_t id_len;
	char key[64];              /* PEM key file in the card's directory, or "" */
	char file[64];             /* chip file under ef/ holding CKA_VALUE, or "" (objects/<num>.value) */
	char df[32];               /* chip DF whose key this is (APDU read of the public key), or "" */
	EVP_PKEY *pkey;            /* loaded from key on first use */
} sa_obj;

typedef struct {
	char name[64];
	char dir[PATH_MAX];
	char label[33];
	char manufacturer[33];
	char model[17];
	char serial[17];
	unsigned char reg0[20];    /* C_Register step 0 output, if has_reg */
	int has_reg;
	int has_ef;                /* ef/ exists: the card answers APDUs */
	sa_obj obj[SA_MAX_OBJ];
	int nobj;
	int logged_in;
	char cur_df[32];           /* APDU state: current DF path under ef/, e.g. "3F00/DF01" */
	char cur_ef[8];            /* current EF id, e.g. "C000", or "" */
} sa_card;

/* asignp11.c */
extern char sa_home[PATH_MAX];
void sa_lock(void);
void sa_unlock(void);
/* The card of a session (NULL: bad handle, removed card); *rv gets the code. */
sa_card *sa_session_card(CK_SESSION_HANDLE h, int *slot, CK_RV *rv);
/* Consumes $ASIGNP11_HOME/pin-fail: returns CKR_OK or the PIN-pad failure to report. */
CK_RV sa_pin_entry(void);

/* card.c */
sa_card *sa_card_load(const char *name);
void sa_card_free(sa_card *c);
sa_obj *sa_obj_find_num(sa_card *c, int num);
sa_obj *sa_obj_find_label(sa_card *c, CK_OBJECT_CLASS cls, const char *label);
int sa_obj_visible(sa_card *c, sa_obj *o);
/* Attribute bytes of an object in malloc'd *out (CK_ULONG values in host form).
   CKR_OK, CKR_ATTRIBUTE_TYPE_INVALID or CKR_ATTRIBUTE_SENSITIVE. */
CK_RV sa_obj_attr(sa_card *c, sa_obj *o, CK_ATTRIBUTE_TYPE type, unsigned char **out, size_t *len);
int sa_obj_value(sa_card *c, sa_obj *o, unsigned char **out, size_t *len);
int sa_obj_set_value(sa_card *c, sa_obj *o, const unsigned char *v, size_t len);
EVP_PKEY *sa_obj_key(sa_card *c, sa_obj *o);
sa_obj *sa_obj_create(sa_card *c, CK_OBJECT_CLASS cls, const char *label,
		const unsigned char *id, size_t id_len, const unsigned char *v, size_t len);
int sa_obj_destroy(sa_card *c, sa_obj *o);
int sa_read_file(const char *path, unsigned char **out, size_t *len);
int sa_write_file(const char *path, const unsigned char *v, size_t len);

#endif
