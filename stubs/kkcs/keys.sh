#!/usr/bin/env bash
# Key material for the KKCS stand-in and its client, made once in DIR with keytool:
#   kkcs-server.p12  TLS key of the stand-in (SAN localhost)    kkcs-trust.p12  client certs it trusts
#   kkcs-client.p12  TLS client key for KKCSConnection           truststore.p12  server cert, for the JVM that calls it
#   kkcs-keys.p12    the stand-in's own keys; each alias is a key id: wrapping, permanent (AES-256), certsign (RSA CA)
set -euo pipefail
dir=${1:?usage: keys.sh DIR}
pw=changeit
mkdir -p "$dir" && cd "$dir"
[ -f kkcs-keys.p12 ] && exit 0
rm -f kkcs-server.p12 kkcs-client.p12 kkcs-trust.p12 truststore.p12 ./*.crt
kt() { keytool -noprompt -storetype PKCS12 -storepass "$pw" "$@" >/dev/null 2>&1; }
kt -genkeypair -alias server -keyalg RSA -keysize 2048 -dname CN=localhost -ext SAN=dns:localhost -validity 3650 -keystore kkcs-server.p12
kt -genkeypair -alias client -keyalg RSA -keysize 2048 -dname CN=keycloak -validity 3650 -keystore kkcs-client.p12
kt -exportcert -alias server -keystore kkcs-server.p12 -file server.crt
kt -exportcert -alias client -keystore kkcs-client.p12 -file client.crt
kt -importcert -alias kkcs -file server.crt -keystore truststore.p12
kt -importcert -alias keycloak -file client.crt -keystore kkcs-trust.p12
kt -genseckey -alias wrapping -keyalg AES -keysize 256 -keystore kkcs-keys.tmp
kt -genseckey -alias permanent -keyalg AES -keysize 256 -keystore kkcs-keys.tmp
kt -genkeypair -alias certsign -keyalg RSA -keysize 2048 -dname "CN=KKCS stand-in CA" -ext bc:c -validity 3650 -keystore kkcs-keys.tmp
mv kkcs-keys.tmp kkcs-keys.p12
