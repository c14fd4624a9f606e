#!/bin/bash
# Stand-in for the mainframe side: builds it when the build is missing or older than its sources,
# then runs it in the foreground. Ports, users and the PROTSYM come from the settings file
# (first argument, default stand-in.properties next to this script).
set -euo pipefail
cd "$(dirname "$0")"
settings="${1:-stand-in.properties}"
if [ ! -f target/classpath.txt ] || [ -n "$(find pom.xml src ../src/main/java/com/ca/intertest/tools \
		../src/main/java/com/ca/testingtools/common -newer target/classpath.txt -type f | head -1)" ]; then
	mvn -B -q -DskipTests package
fi
exec java -cp "target/classes:$(cat target/classpath.txt)" standin.StandIn "$settings"
