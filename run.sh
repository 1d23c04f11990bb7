#!/usr/bin/env bash
# The start command: builds, then runs the app on the host stand-in (stubs/host/…/Host.kt), which
# takes touchscreen commands from standard input. Extra arguments go to the JVM (-Dhost.…=…).
# Every instance's nearby radio (stubs/nearby/) meets the others' through -Dnearby.span.
#   ./run.sh beacon <port> [data dir]   runs a beacon stand-in (stubs/beacon/) on 127.0.0.1 instead.
#   ./run.sh --no-build …               skips the build, for a second instance beside a running one
#                                       (a build rewrites the classes the running one reads).
set -euo pipefail
cd "$(dirname "$0")"
if [ "${1:-}" = --no-build ]; then shift
else mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/host.cp -Dmdep.includeScope=test >&2; fi
CP="target/test-classes:target/classes:$(cat target/host.cp):target/aars/monitor/classes.jar:target/aars/espresso-idling-resource/classes.jar"
if [ "${1:-}" = beacon ]; then shift; exec java -cp "$CP" space.constellations.beacon.Beacon "$@"; fi
# a phone decodes its image files: Robolectric's native BitmapFactory.decodeFile needs java.io opened
exec java --add-opens=java.base/java.io=ALL-UNNAMED -Drobolectric.usePreinstrumentedJars=false -Dnearby.span=constellations-nearby "$@" -cp "$CP" space.constellations.host.Host
