#!/bin/bash
# Makes the TLS key material of the server stand-ins, for tests and the start command:
#  - stubs/standin-server.p12: the stand-ins' server key and certificate (ecp.example,
#    filesystem.example, appstore.example), PKCS12, password "standin";
#  - src/main/assets/client.bks: the app's client key and certificate, BKS, with the password that
#    MAPConnectionHandler loads it with;
#  - stubs/standin-trust.p12: both certificates, PKCS12, password "standin": the test JVM's trust
#    store (javax.net.ssl.trustStore) and the certificates the MAP stand-in accepts from clients.
set -e
cd "$(dirname "$0")"

BC_VERSION=1.86
BC_JAR=~/.m2/repository/org/bouncycastle/bcprov-jdk18on/$BC_VERSION/bcprov-jdk18on-$BC_VERSION.jar
[ -f "$BC_JAR" ] || mvn -q dependency:get -Dartifact=org.bouncycastle:bcprov-jdk18on:$BC_VERSION
BC="-providerpath $BC_JAR -provider org.bouncycastle.jce.provider.BouncyCastleProvider"

SERVER=standin-server.p12
TRUST=standin-trust.p12
CLIENT=../src/main/assets/client.bks
TMP=$(mktemp -d)
rm -f $SERVER $TRUST $CLIENT

keytool -genkeypair -alias standin-server -keyalg RSA -keysize 2048 -validity 36500 \
  -dname "CN=ecp.example" -ext "SAN=dns:ecp.example,dns:filesystem.example,dns:appstore.example" \
  -storetype PKCS12 -keystore $SERVER -storepass standin -keypass standin
keytool -exportcert -alias standin-server -storetype PKCS12 -keystore $SERVER -storepass standin \
  -file $TMP/server.cer

keytool -genkeypair -alias client -keyalg RSA -keysize 2048 -validity 36500 -dname "CN=dta client" \
  $BC -storetype BKS -keystore $CLIENT -storepass KEYSTORE_PASSWORD -keypass KEYSTORE_PASSWORD
keytool -exportcert -alias client $BC -storetype BKS -keystore $CLIENT -storepass KEYSTORE_PASSWORD \
  -file $TMP/client.cer

keytool -importcert -noprompt -alias standin-server -file $TMP/server.cer \
  -storetype PKCS12 -keystore $TRUST -storepass standin
keytool -importcert -noprompt -alias dta-client -file $TMP/client.cer \
  -storetype PKCS12 -keystore $TRUST -storepass standin

rm -r $TMP
