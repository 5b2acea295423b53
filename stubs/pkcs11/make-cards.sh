#!/bin/sh
# Stand-in for the cards of the card middleware "asignp11": makes the card files under HOME
# (= $ASIGNP11_HOME, layout at the top of asignp11.c) from the test PKI in HOME/pki and puts the
# RO card into reader 0. Cards (NAME: type, token serial):
#   ro       the registration officer's card (reader 0): C.CH.EKEY/SK.CH.EKEY (id 02, TLS and CCCP
#            signing), C.CH.SIG/SK.CH.SIG (id 01)
#   starcos  STARCOS "a.sign premium s", 1000001000010001 = CIN 100000100001 + CSN 0001: temporary
#            C.CH.SIG/C.CH.EKEY, C.CA.DS, C.RCA.DS, PERSONENBINDUNG, SK.CH.SIG/SK.CH.EKEY
#   wu       WU "a.sign Uni", hex serial 0A1B2C3D4E5F6071: PK.CH.SIG/PK.CH.EKEY, EF_GDO, PERSONENBINDUNG
#   epa      ACOS-EPA "a.sign premium a", blank (0000000000000000): C_Register with id_icc
#            1122334455667701, epa_cardnr 0000000012345678, bank code 12000, ver_app 02; CP = 01
#   cardos   CardOS 5.3, blank (0102030405060708): chip serial (EF 2F02) C053000000000001
#   acosid   ACOS-ID, blank (0000000000000000): chip serial AC1D000000000001
#   blank    STARCOS label without any object (1000001000020001): ignored by the program
#   new      ACOS-EPA as epa, with keys of its own, id_icc 1122334455667799 of no contract: the
#            program asks for the holder's name and date of birth
#   jku      JKU "a.sign JKU" (1000001000030001): a card type the program does not support
#   unknown  a card of another issuer (9999999999999999): unknown card type
set -eu

[ $# -eq 1 ] || { echo "usage: $0 HOME" >&2; exit 2; }
HOME_DIR=$1
PKI=$HOME_DIR/pki
CARDS=$HOME_DIR/cards

hexbin() { perl -e 'print pack("H*", $ARGV[0])' "$1"; }

# card NAME LABEL MODEL SERIAL [REGISTER]
card() {
	C=$CARDS/$1
	mkdir -p "$C/objects"
	{
		echo "label=$2"
		echo "manufacturer=Stand-in"
		echo "model=$3"
		echo "serial=$4"
		[ $# -lt 5 ] || echo "register=$5"
	} > "$C/token"
	N=0
}

# obj CLASS LABEL ID [key=..|file=..|df=..]...: next object of card $C
obj() {
	N=$((N + 1))
	{
		echo "class=$1"
		echo "label=$2"
		echo "id=$3"
		shift 3
		for a in "$@"; do echo "$a"; done
	} > "$C/objects/$N"
}

# value FILE: the value of the last object
value() { cp "$1" "$C/objects/$N.value"; }

ff500() { head -c 500 /dev/zero | tr '\000' '\377' > "$C/objects/$N.value"; }

# chip: empty chip file system of CardOS/ACOS-ID cards with serial (EF 2F02) $1, CIN/CSN EF D001 $2
chip() {
	mkdir -p "$C/ef/3F00/DF01" "$C/ef/3F00/DF02" "$C/ef/3F00/DF03"
	hexbin "$1" > "$C/ef/3F00/2F02"
	hexbin "$2" > "$C/ef/3F00/D001"
	: > "$C/ef/3F00/DF01/C000"
	: > "$C/ef/3F00/DF01/C608"
	: > "$C/ef/3F00/DF01/C609"
	: > "$C/ef/3F00/DF02/2F01"
	: > "$C/ef/3F00/DF02/2F02"
	: > "$C/ef/3F00/DF03/C002"
}

# chip_objects KEY: PKCS#11 view of a chip card's files
chip_objects() {
	cp "$PKI/$1" "$C/sig.key"
	obj private_key SK.CH.SIG 01 key=sig.key df=3F00/DF01
	obj private_key SK.CH.EKEY 02
	obj certificate C.CH.SIG 01 file=3F00/DF01/C000
	obj certificate C.CA.DS 03 file=3F00/DF01/C608
	obj certificate C.RCA.DS 04 file=3F00/DF01/C609
	obj certificate C.CH.EKEY 02 file=3F00/DF02/2F01
	obj data PERSONENBINDUNG "" file=3F00/DF03/C002
}

card ro "RO Card" "STARCOS 3.5" 1000000000004711
cp "$PKI/ro-auth.key" "$C/auth.key"
cp "$PKI/ro-sig.key" "$C/sig.key"
obj certificate C.CH.EKEY 02; value "$PKI/ro-auth.cer"
obj private_key SK.CH.EKEY 02 key=auth.key
obj certificate C.CH.SIG 01; value "$PKI/ro-sig.cer"
obj private_key SK.CH.SIG 01 key=sig.key

card starcos "a.sign premium s" "STARCOS 3.5" 1000001000010001
cp "$PKI/starcos-sig.key" "$C/sig.key"
cp "$PKI/starcos-enc.key" "$C/enc.key"
obj certificate C.CH.SIG 01; value "$PKI/starcos-sig.cer"
obj certificate C.CH.EKEY 02; value "$PKI/starcos-enc.cer"
obj certificate C.CA.DS 03; value "$PKI/sub-ca.cer"
obj certificate C.RCA.DS 04; value "$PKI/root-ca.cer"
obj data PERSONENBINDUNG ""; ff500
obj private_key SK.CH.SIG 01 key=sig.key
obj private_key SK.CH.EKEY 02 key=enc.key

card wu "a.sign Uni" "Uni card" 0A1B2C3D4E5F6071
cp "$PKI/wu-sig.key" "$C/sig.key"
cp "$PKI/wu-enc.key" "$C/enc.key"
openssl pkey -in "$C/sig.key" -pubout -out "$C/sig.pub"
openssl pkey -in "$C/enc.key" -pubout -out "$C/enc.pub"
obj public_key PK.CH.SIG 01 key=sig.pub
obj public_key PK.CH.EKEY 02 key=enc.pub
obj private_key SK.CH.SIG 01 key=sig.key
obj private_key SK.CH.EKEY 02 key=enc.key
# EF_GDO: 5A 08 <card number> 5F20 <n> <holder name>
obj data EF_GDO ""
{ hexbin 5A080A1B2C3D4E5F60715F200E; printf 'Max Mustermann'; } > "$C/objects/$N.value"
obj data PERSONENBINDUNG ""; ff500

# epa NAME REGISTER: blank ACOS-EPA card with the keys NAME-sig.key, NAME-enc.key, empty certificates, CP = 01
epa() {
	card "$1" "a.sign premium a" "ACOS EPA" 0000000000000000 "$2"
	cp "$PKI/$1-sig.key" "$C/sig.key"
	cp "$PKI/$1-enc.key" "$C/enc.key"
	obj private_key SK.CH.SIG 01 key=sig.key
	obj private_key SK.CH.EKEY 02 key=enc.key
	obj certificate C.CH.SIG 01; : > "$C/objects/$N.value"
	obj certificate C.CH.EKEY 02; : > "$C/objects/$N.value"
	obj data CP ""; hexbin 01 > "$C/objects/$N.value"
}

epa epa 1122334455667701000000001234567801200002

card cardos "a.sign card" "CardOS 5.3" 0102030405060708
chip C053000000000001 0102030405060708
hexbin 05030001 > "$C/ef/3F00/0032.1"
chip_objects cardos-sig.key

card acosid "a.sign card" "ACOS-ID" 0000000000000000
chip AC1D000000000001 0000000000000000
mkdir -p "$C/ef/3F00/DF06"
hexbin 0100 > "$C/ef/3F00/0032.1"
hexbin 8001020304 > "$C/ef/3F00/SFI1D.3"
chip_objects acosid-sig.key

card blank "a.sign premium s" "STARCOS 3.5" 1000001000020001
epa new 1122334455667799000000001234567901200002
card jku "a.sign JKU" "JKU card" 1000001000030001
card unknown "Other Card" "Other 1.0" 9999999999999999

echo ro > "$HOME_DIR/reader0"
rm -f "$HOME_DIR/reader1" "$HOME_DIR/pin-fail"
