#!/bin/bash
# Makes the server stand-in's key (stub-server.p12) and the trust store holding its certificate
# (stub-trust.p12) in the build directory, once; tests and the start command point
# javax.net.ssl.trustStore at the latter.
set -e
T=${1:-target}
mkdir -p $T
[ -f $T/stub-hosts ] || echo "127.0.0.1 localhost $(hostname)" > $T/stub-hosts
[ -f $T/stub-trust.p12 ] && exit 0
SAN=dns:backend.example,dns:api.service.example,dns:feeds.example,dns:api.example,dns:app.example
SAN=$SAN,dns:service.example,dns:uploads.example,dns:policy.example,dns:policies.example,dns:appsite.example
SAN=$SAN,dns:pixabay.com,dns:i.vimeocdn.com
rm -f $T/stub-server.p12 $T/stub-server.crt
keytool -genkeypair -alias stub -keyalg EC -groupname secp256r1 -validity 36500 -dname CN=stub-server \
  -ext SAN=$SAN -keystore $T/stub-server.p12 -storetype PKCS12 -storepass stubpass -keypass stubpass >/dev/null 2>&1
keytool -exportcert -alias stub -keystore $T/stub-server.p12 -storepass stubpass -file $T/stub-server.crt >/dev/null 2>&1
keytool -importcert -noprompt -alias stub -file $T/stub-server.crt -keystore $T/stub-trust.p12 -storetype PKCS12 \
  -storepass stubpass >/dev/null 2>&1
