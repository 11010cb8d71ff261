#!/usr/bin/env bash
# The update/diagnostics stand-in serves HTTPS as diagnostics.example (the host name the app's code
# uses; stubs/hosts points it at 127.0.0.1). This makes its key once per build folder and a trust
# store holding its certificate, which surefire's argLine hands to the JVM. $1 = java.home.
set -euo pipefail
KEYTOOL=keytool
if [ -n "${1:-}" ] && [ -x "$1/bin/keytool" ]; then KEYTOOL="$1/bin/keytool"; fi
cd "$(dirname "$0")/.."
T=$PWD/target
mkdir -p "$T"
[ -f "$T/stand-in-trust.p12" ] && exit 0
rm -f "$T/stand-in-key.p12" "$T/stand-in.crt"
"$KEYTOOL" -genkeypair -alias stand-in -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=diagnostics.example -ext SAN=dns:diagnostics.example,ip:127.0.0.1 \
  -keystore "$T/stand-in-key.p12" -storetype PKCS12 -storepass stand-in -keypass stand-in
"$KEYTOOL" -exportcert -alias stand-in -keystore "$T/stand-in-key.p12" -storepass stand-in -file "$T/stand-in.crt"
"$KEYTOOL" -importcert -noprompt -alias stand-in -file "$T/stand-in.crt" \
  -keystore "$T/stand-in-trust.p12" -storetype PKCS12 -storepass stand-in
