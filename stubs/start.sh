#!/usr/bin/env bash
# Starts the stand-in servers (stubs/server.py), then the app under Robolectric, its host here, for
# $1 seconds (default 150) with screen pictures in target/screens, then stops the stand-in.
set -eu
cd "$(dirname "$0")/.."
port=${PORT:-8443}
rm -f stubs/run/trust.p12
python3 stubs/server.py "$port" &
server=$!
trap 'kill $server' EXIT
while [ ! -f stubs/run/trust.p12 ]; do kill -0 $server; sleep 0.2; done
# The proxy and trust store go to the app's JVM only, so Maven still fetches from its repositories.
mvn -B -q test -Dtest=PlayerHost -Dplayer.seconds="${1:-150}" \
    -Dplayer.jvm="-Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=$port -Djavax.net.ssl.trustStore=$PWD/stubs/run/trust.p12 -Djavax.net.ssl.trustStorePassword=stand-in"
