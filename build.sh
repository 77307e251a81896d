#!/usr/bin/env bash
# Builds the stand-ins and the MIDlet JAR (midlet/target/InfoDrogowe.jar) and runs the tests, on Java 25.
set -eu
cd "$(dirname "$0")"
export JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25* | head -n 1)}
exec mvn -B verify "$@"
