#!/bin/bash
# The start command: builds the app and runs it under Robolectric with the server stand-in.
#   build/start.sh [ACTIVITY] [STEP...]      (README "Start" lists the steps)
# BUILD_DIR picks the build directory (default target); STUB_ADDRESS uses a stand-in already
# running (build/stub-server.sh BUILD_DIR ADDRESS) instead of starting one in-process.
set -e
cd "$(dirname "$0")/.."
B=$(realpath -m ${BUILD_DIR:-target})
mvn -q -o -Dbuild.dir=$B test-compile dependency:build-classpath -Dmdep.outputFile=$B/test.classpath -Dmdep.includeScope=test >/dev/null
EXTRA=""
[ -n "$STUB_ADDRESS" ] && EXTRA="-Dstub.address=$STUB_ADDRESS"
exec java --add-opens java.base/java.io=ALL-UNNAMED -Drobolectric.usePreinstrumentedJars=false -Djava.library.path=$B/native -Xmx3g \
  -Djdk.net.hosts.file=$B/stub-hosts -Djavax.net.ssl.trustStore=$B/stub-trust.p12 -Djavax.net.ssl.trustStorePassword=stubpass \
  $EXTRA -cp "$B/test-classes:$B/classes:$(cat $B/test.classpath)" com.solderia.rippleeffectmaker.Start "$@"
