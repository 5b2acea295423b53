#!/bin/sh
# Stand-in for the certificate authority's PKI: makes the test PKI with the openssl command line
# into DIR (nothing private is committed). Does nothing when DIR/root-ca.crt exists.
#
#   root-ca.{key,crt,cer}    root CA "Stand-in Root CA" (self-signed)
#   sub-ca.{key,crt,cer}     intermediate CA "Stand-in Sub CA", issues everything below; the CCCP
#                            server stand-in issues the users' certificates with it too
#   chain.pem                sub CA + root CA (PEM)
#   server.{key,crt,cer,p12} TLS server certificate for CN=localhost, subjectAltName
#                            DNS:localhost,IP:127.0.0.1; server.p12 (password changeit, alias
#                            server) holds key, certificate and chain for a Java server
#   certs/<AKI>.cer          the sub CA's certificate named by its key identifier (upper-case hex),
#                            as the program looks up the issuer of a temporary card certificate
#   ro-auth.*, ro-sig.*      the registration officer's card: keys and certificates labelled
#                            C.CH.EKEY (TLS client, CCCP signing; serial 4711) and C.CH.SIG (4712)
#   <card>-sig.key, <card>-enc.key
#                            the citizen cards' keys (epa-sig.key and new-sig.key are EC P-256,
#                            the others RSA 2048)
#   starcos-sig.crt, starcos-enc.crt
#                            the STARCOS card's temporary certificates (with authority key id)
# Each .cer is the DER copy of its .crt.
set -eu

[ $# -eq 1 ] || { echo "usage: $0 DIR" >&2; exit 2; }
DIR=$1
[ -f "$DIR/root-ca.crt" ] && exit 0
mkdir -p "$DIR/certs"
cd "$DIR"

cat > ext.cnf <<'EOF'
[root]
basicConstraints = critical, CA:TRUE
keyUsage = critical, keyCertSign, cRLSign
subjectKeyIdentifier = hash
[sub]
basicConstraints = critical, CA:TRUE, pathlen:0
keyUsage = critical, keyCertSign, cRLSign
subjectKeyIdentifier = hash
authorityKeyIdentifier = keyid
[server]
basicConstraints = CA:FALSE
keyUsage = critical, digitalSignature, keyEncipherment
extendedKeyUsage = serverAuth
subjectAltName = DNS:localhost, IP:127.0.0.1
subjectKeyIdentifier = hash
authorityKeyIdentifier = keyid
[ro_auth]
basicConstraints = CA:FALSE
keyUsage = critical, digitalSignature, keyEncipherment, dataEncipherment
extendedKeyUsage = clientAuth, emailProtection
subjectKeyIdentifier = hash
authorityKeyIdentifier = keyid
[sig]
basicConstraints = CA:FALSE
keyUsage = critical, nonRepudiation
subjectKeyIdentifier = hash
authorityKeyIdentifier = keyid
[enc]
basicConstraints = CA:FALSE
keyUsage = critical, digitalSignature, keyEncipherment, dataEncipherment
subjectKeyIdentifier = hash
authorityKeyIdentifier = keyid
EOF

rsa() { openssl genpkey -algorithm RSA -pkeyopt rsa_keygen_bits:2048 -out "$1.key" 2>/dev/null; }

# issue NAME SUBJECT SECTION SERIAL DAYS [CA]: certificate NAME.crt/.cer for NAME.key
issue() {
	openssl req -new -key "$1.key" -subj "$2" -out "$1.csr"
	if [ $# -ge 6 ]; then
		openssl x509 -req -in "$1.csr" -CA "$6.crt" -CAkey "$6.key" -set_serial "$4" -days "$5" \
			-sha256 -extfile ext.cnf -extensions "$3" -out "$1.crt" 2>/dev/null
	else
		openssl x509 -req -in "$1.csr" -signkey "$1.key" -set_serial "$4" -days "$5" \
			-sha256 -extfile ext.cnf -extensions "$3" -out "$1.crt" 2>/dev/null
	fi
	openssl x509 -in "$1.crt" -outform DER -out "$1.cer"
	rm -f "$1.csr"
}

rsa root-ca
issue root-ca "/C=AT/O=Stand-in Trust/CN=Stand-in Root CA" root 1 3650
rsa sub-ca
issue sub-ca "/C=AT/O=Stand-in Trust/CN=Stand-in Sub CA" sub 2 3650 root-ca
cat sub-ca.crt root-ca.crt > chain.pem
aki=$(openssl x509 -in sub-ca.crt -noout -ext subjectKeyIdentifier | tail -n 1 | tr -d ' :' | tr a-f A-F)
cp sub-ca.cer "certs/$aki.cer"

rsa server
issue server "/C=AT/O=Stand-in Trust/CN=localhost" server 3 1825 sub-ca
openssl pkcs12 -export -inkey server.key -in server.crt -certfile chain.pem -name server \
	-passout pass:changeit -out server.p12

rsa ro-auth
issue ro-auth "/C=AT/O=Stand-in RA/OU=Registration Office/CN=Regina Officer" ro_auth 4711 1825 sub-ca
rsa ro-sig
issue ro-sig "/C=AT/O=Stand-in RA/OU=Registration Office/CN=Regina Officer" sig 4712 1825 sub-ca

for k in starcos-sig starcos-enc wu-sig wu-enc epa-enc new-enc cardos-sig acosid-sig; do rsa "$k"; done
for k in epa-sig new-sig; do openssl genpkey -algorithm EC -pkeyopt ec_paramgen_curve:P-256 -out "$k.key"; done
issue starcos-sig "/C=AT/CN=Temporary Certificate/serialNumber=1000001000010001" sig 1001 730 sub-ca
issue starcos-enc "/C=AT/CN=Temporary Certificate/serialNumber=1000001000010001" enc 1002 730 sub-ca
rm -f ext.cnf
