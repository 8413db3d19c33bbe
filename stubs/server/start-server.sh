#!/bin/sh
# Starts the stand-in server alone, from the project root: starts the broker (stubs/server/start-broker.sh),
# compiles stubs/server against the project's test classpath into target/stand-in and runs
# stub.server.StandInServer on 127.0.0.1 (HTTP 18080 for ECM, VMS and OA; ECM socket.io 18081).
# Arguments go to the server: [--http PORT] [--socket PORT] [--seed FILE] [--broker HOST:PORT | --no-broker].
set -e
cd "$(dirname "$0")/../.."
case " $* " in
    *" --no-broker "*) ;;
    *) sh stubs/server/start-broker.sh || echo "start-server: going on without the broker" ;;
esac
mvn -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/stand-in-cp.txt
rm -rf target/stand-in
javac -nowarn -d target/stand-in -cp "$(cat target/stand-in-cp.txt)" $(find stubs/server -name '*.java')
cp stubs/server/stub/server/seed.json target/stand-in/stub/server/
exec java -cp "target/stand-in:$(cat target/stand-in-cp.txt)" stub.server.StandInServer "$@"
