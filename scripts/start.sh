#!/bin/bash
# Starts the server (README's start command): the scratch PostgreSQL, the db.* and home preferences
# (set through EspPrefsTool), then the JBoss stand-in standin.Server, Jetty on port 8080.
# JVM options may follow, e.g. scripts/start.sh -Dhttp.port=8081.
# It runs in the foreground; stop it with Ctrl-C or: kill $(cat .run/server.pid)
set -euo pipefail
cd "$(dirname "$0")/.."
ROOT=$PWD
RUN=$ROOT/.run
BUILD=${BUILD_DIR:-$ROOT/target}

scripts/db.sh start
# the JVM falls back to java.home if <systemRoot>/.systemPrefs does not exist
mkdir -p "$RUN/prefs/.systemPrefs" "$RUN/home/data/vault"
mvn -q -B -ntp -DbuildDir="$BUILD" -DskipTests compile dependency:build-classpath \
    -DincludeScope=runtime -Dmdep.outputFile="$RUN/cp.txt"
CP=$BUILD/classes:$(cat "$RUN/cp.txt")
PREFS="-Djava.util.prefs.systemRoot=$RUN/prefs -Djava.util.prefs.userRoot=$RUN/prefs"
OPENS=$(sed -n 's:.*<jvm.opens>\(.*\)</jvm.opens>.*:\1:p' pom.xml)

pref() { java $PREFS -cp "$CP" dalveza.esp.preferences.EspPrefsTool add "$1" "$2"; }
pref db.driver.name esp.database.driver.PostgreSQL
pref db.host.name 127.0.0.1
pref db.host.port 55432
pref db.db.name esp
pref db.user postgres
pref db.password ""
pref server.home "$RUN/home"
pref vault.home "$RUN/home/data/vault"

echo $$ > "$RUN/server.pid"
exec java $OPENS $PREFS -Dorg.eclipse.jetty.util.log.class=org.eclipse.jetty.util.log.StdErrLog \
    "$@" -cp "$CP" standin.Server
