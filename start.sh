#!/usr/bin/env bash
# Starts the stand-in server (stubs/, port 8889, stubs/default.script or the scripts given)
# and the Swimmer MIDlet in MicroEmulator's window, connected to it. Builds first if needed.
set -eu
cd "$(dirname "$0")"
[ -f target/Swimmer.jad ] || mvn -q -DskipTests package
java -cp target/stubs:target/lib/bcprov-jdk18on.jar StandInServer 8889 "${@:-stubs/default.script}" &
server=$!
trap 'kill $server' EXIT
java -cp target/stubs:target/lib/microemulator.jar:target/lib/microemu-jsr-120.jar org.microemu.app.Main \
	--impl SmsPushRegistry --appclasspath target/Swimmer.jar --appclasspath target/lib/bcprov-jdk18on.jar \
	--propertiesjad target/Swimmer.jad Swimmer
