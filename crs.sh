#!/usr/bin/env bash
# Starts the program as its users run it, joined to the stand-ins of this machine:
#   ./crs.sh                      the registration client (com.hp.atrust.crs.Crs)
#   ./crs.sh CLASS [ARGS...]      another main of the program, e.g. com.hp.pkcs11.Pkcs11
# It builds once if needed (the build also makes the test PKI and the card stand-in's state under
# target/standin), starts the CCCP stand-in server unless it already runs, puts stubs/bin on PATH and
# the native libraries on the loader path. `stubs/bin/card insert NAME` works from another shell.
# Optional: JAVA_OPTS (e.g. -Dcrs.config.path=DIR), ASIGNP11_HOME (the card stand-in's state) and
# CRS_SERVER_SETTINGS (the stand-in server's settings file).
set -euo pipefail
cd "$(dirname "$0")"
top=$PWD
[ -f target/classpath.txt ] && [ -f target/native/libHpJPkcs11.so ] || mvn -q -B -DskipTests package
export PATH="$top/stubs/bin:$PATH"
export LD_LIBRARY_PATH="$top/target/native${LD_LIBRARY_PATH:+:$LD_LIBRARY_PATH}"
export ASIGNP11_HOME="${ASIGNP11_HOME:-$top/target/standin}"
cp="$top/target/classes:$(cat target/classpath.txt)"
jvm=(--add-exports java.base/sun.security.x509=ALL-UNNAMED --add-exports java.base/sun.net.www.protocol.https=ALL-UNNAMED -Dcom.hp.pkcs11.lib=asignp11 -Djava.security.properties="$top/config/java.security" -Djava.library.path="$top/target/native")
mkdir -p Certs trace docs
settings=${CRS_SERVER_SETTINGS:-stubs/server/server.properties}
server=$(sed -n 's/^port *= *//p' "$settings" 2>/dev/null || true)
if [ -n "$server" ] && ! (exec 3<>"/dev/tcp/127.0.0.1/$server") 2>/dev/null; then
  java "${jvm[@]}" -cp "$cp" standin.cccp.CccpServer "$settings" > "$ASIGNP11_HOME/server.log" 2>&1 &
  for _ in $(seq 50); do (exec 3<>"/dev/tcp/127.0.0.1/$server") 2>/dev/null && break; sleep 0.2; done
fi
main=com.hp.atrust.crs.Crs
[ $# -gt 0 ] && { main=$1; shift; }
exec java "${jvm[@]}" ${JAVA_OPTS:-} -cp "$cp" "$main" "$@"
