#!/usr/bin/env bash
# Builds the SDK, starts the stand-in forum server (stubs/ForumServer.java) on port 8080 and runs
# the example game in MicroEmulator; the stand-in stops when the emulator closes.
set -eu
cd "$(dirname "$0")/.."
mvn -q -DskipTests compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
classpath="target/classes:$(cat target/classpath.txt)"
mkdir -p target/example
javac -nowarn --release 8 -d target/example -cp "$classpath" example/ForumExample.java
java stubs/ForumServer.java 8080 &
server=$!
trap 'kill $server' EXIT
run=""
if [ -z "${DISPLAY:-}" ]; then run="xvfb-run -a"; fi
$run java -cp "target/example:$classpath" org.microemu.app.Main --usesystemclassloader \
    --propertiesjad example/ForumExample.jad "$@" ForumExample
