/*
 * Vendor extensions of the card middleware module (asignp11) that the JNI library
 * HpJPkcs11 looks up by name with dlsym, beside the standard C_GetFunctionList table.
 */
#ifndef ASIGN_VENDOR_H
#define ASIGN_VENDOR_H

#include "pkcs11.h"

/* C_Register: one step of a card extension registration (ACOS-EPA activation).
   pIn/ulInLen is the step's input (may be NULL/0), pOut/ulOutLen the caller's output
   buffer (may be NULL/0), filled from its start. Returns CKR_OK when done, or
   0x80000001 / 0x80000002 when another step is needed. */
typedef CK_RV (*CK_C_Register)(CK_SESSION_HANDLE hSession, CK_ULONG ulStep,
                               CK_BYTE_PTR pIn, CK_ULONG ulInLen,
                               CK_BYTE_PTR pOut, CK_ULONG ulOutLen);

/* C_CardTransmit: sends one raw APDU to the card of the session's slot. On entry
   *pulResponseLen is the capacity of pResponse, on return the length of the reply
   (data followed by SW1 SW2). */
typedef CK_RV (*CK_C_CardTransmit)(CK_SESSION_HANDLE hSession,
                                   CK_BYTE_PTR pApdu, CK_ULONG ulApduLen,
                                   CK_BYTE_PTR pResponse, CK_ULONG_PTR pulResponseLen);

/* C_Reset: resets the card of the session's slot. */
typedef CK_RV (*CK_C_Reset)(CK_SESSION_HANDLE hSession);

#endif
