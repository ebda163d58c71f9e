#!/usr/bin/env bash
# Builds the game and runs every test, with the stand-in server running (started here if it is not).
set -e
cd "$(dirname "$0")"
started=
if ! { [ -f target/standin/server.pid ] && kill -0 "$(cat target/standin/server.pid)" 2> /dev/null; }; then
  stubs/server/start.sh
  started=$(cat target/standin/server.pid)
fi
status=0
mvn -B verify || status=$?
[ -n "$started" ] && kill "$started"
exit $status
