#!/usr/bin/env bash
# Starts the launcher against the stand-ins in stubs/: builds the launcher jar and the client stand-in
# (served as builds 1 and 2 from target/stand-ins), starts the release stand-in on localhost:${PORT:-8080},
# and runs the launcher jar pointed at it, under Xvfb when there is no display. Arguments go to the launcher.
set -eu
cd "$(dirname "$0")/.."
port=${PORT:-8080}
mvn -q -B package -DskipTests
java -cp target/classes stubs/server/releases/ReleaseServer.java "$port" target/stand-ins &
server=$!
trap 'kill $server' EXIT
until (exec 3<>"/dev/tcp/localhost/$port") 2>/dev/null; do kill -0 "$server"; sleep 0.2; done
display=()
[ -n "${DISPLAY:-}" ] || display=(xvfb-run -a)
"${display[@]}" java -Dbuild.url="http://localhost:$port/build" \
    -Ddownload.url.prefix="http://localhost:$port/releases/desktop/Client-" \
    -jar target/voidspace-launcher.jar "$@"
