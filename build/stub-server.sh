#!/bin/bash
# Runs the server stand-in alone: build/stub-server.sh [BUILD_DIR] [ADDRESS]. It binds ADDRESS:443
# (a free random 127.x.y.z when none is given), writes BUILD_DIR/stub-hosts for it and prints it;
# start a client JVM with -Djdk.net.hosts.file=BUILD_DIR/stub-hosts and the trust store of
# build/stub-cert.sh (build/start.sh does, given -Dstub.address=ADDRESS).
set -e
cd "$(dirname "$0")/.."
B=${1:-target}
B=$(realpath -m $B)
bash build/stub-cert.sh $B
GSON=$(find ~/.m2/repository/com/google/code/gson/gson/2.8.5 -name 'gson-2.8.5.jar' | head -1)
mkdir -p $B/stub-server-classes
javac -nowarn -source 8 -target 8 -Xlint:-options -cp "$GSON" -d $B/stub-server-classes stubs/server/src/stubserver/*.java
exec java -Djdk.net.hosts.file=$B/stub-hosts -cp "$B/stub-server-classes:$GSON" stubserver.StubServer $B/stub-server.p12 $2
