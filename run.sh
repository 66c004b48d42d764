#!/bin/bash
# Starts the app in its host (Robolectric) with the server stand-in on this machine:
#   bash run.sh           launches the manifest's launcher activity, prints its screen, saves target/screenshots/*.png
#   bash run.sh server    runs only the server stand-in (stubs/server) with its sample data, on 127.0.0.1:18080
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test-compile
mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/test.cp -Dmdep.includeScope=test
CP="target/test-classes:target/classes:$(cat target/test.cp)"
if [ "${1:-}" = server ]; then
  exec java -cp "$CP" appserver.AppServer stubs/server/sample-data.json "${2:-18080}"
fi
exec java -Drobolectric.usePreinstrumentedJars=false -cp "$CP" in.gov.galdetix.gid.smartnagarservice.RunApp
