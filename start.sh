#!/bin/sh
# Starts the mainframe stand-in (stubs/run.sh, in the background; its output goes to
# run/stand-in.log), builds the plug-in, assembles Eclipse IDE 4.38 from Maven Central around it
# and starts the workbench; the stand-in stops with it, however it ends (eclipse/Start.java
# ends the JVM at File > Exit).
# The workspace and the configuration (which holds the server list's settings) are kept in run/
# between starts. With no DISPLAY, the workbench runs on Xvfb display :99.
set -e
cd "$(dirname "$0")"
RUN="$(pwd)/run"
mkdir -p "$RUN/configuration"
mvn -B -q -DskipTests -f stubs/pom.xml package
stubs/run.sh > "$RUN/stand-in.log" 2>&1 &
STANDIN=$!
trap 'kill $STANDIN 2>/dev/null' EXIT
trap 'exit 1' INT TERM HUP
mvn -B -q -Dmaven.test.skip=true package
python3 eclipse/assemble.py --eclipse-dir target/eclipse target/classes
cp target/eclipse/configuration/config.ini "$RUN/configuration/config.ini"
if [ -z "$DISPLAY" ]; then
	Xvfb :99 -screen 0 1280x1024x24 -nolisten tcp >/dev/null 2>&1 &
	export DISPLAY=:99
	sleep 1
fi
java -Xmx1g -cp target/eclipse/plugins/org.eclipse.osgi-3.24.0.jar eclipse/Start.java \
	-configuration "file:$RUN/configuration/" -data "$RUN/workspace" -clean -consoleLog "$@"
