#!/bin/sh
# Builds the plug-in, assembles Eclipse IDE 4.38 from Maven Central around it and starts the
# workbench. The workspace and the configuration (which holds the server list's settings) are
# kept in run/ between starts. With no DISPLAY, the workbench runs on Xvfb display :99.
set -e
cd "$(dirname "$0")"
mvn -B -q -Dmaven.test.skip=true package
RUN="$(pwd)/run"
mkdir -p "$RUN/configuration"
python3 eclipse/assemble.py --eclipse-dir target/eclipse target/classes
cp target/eclipse/configuration/config.ini "$RUN/configuration/config.ini"
if [ -z "$DISPLAY" ]; then
	Xvfb :99 -screen 0 1280x1024x24 -nolisten tcp >/dev/null 2>&1 &
	export DISPLAY=:99
	sleep 1
fi
exec java -Xmx1g -cp target/eclipse/plugins/org.eclipse.osgi-3.24.0.jar \
	org.eclipse.core.runtime.adaptor.EclipseStarter \
	-configuration "file:$RUN/configuration/" -data "$RUN/workspace" -clean -consoleLog "$@"
