#!/usr/bin/env bash
# Builds the mod, starts the stand-in profile service on 127.0.0.1 and the stand-in server in the
# folder given (default run/), with ProfileLookup pointed at the service. Console lines on stdin.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B -Dstyle.color=never compile dependency:copy-dependencies -DincludeScope=runtime >&2
classpath="target/classes:target/dependency/*"
port="${PROFILE_PORT:-25599}"
java -cp "$classpath" standin.ProfileService stubs/profiles.txt "$port" >&2 &
service=$!
trap 'kill $service 2>/dev/null' EXIT
sleep 1
java -Dtreeinvite.javaProfileApi="http://127.0.0.1:$port" -Dtreeinvite.bedrockProfileApi="http://127.0.0.1:$port" \
    -cp "$classpath" standin.StandInServer "${1:-run}"
