#!/usr/bin/env bash
# Starts the stand-in server (StandInServer.java) in the background, once, on ports 80 and 443
# (HTTP_PORT, HTTPS_PORT), making its certificate and the trust store clients use on first run.
set -e
cd "$(dirname "$0")/../.."
dir=target/standin
mkdir -p "$dir"
if [ ! -f "$dir/truststore.p12" ]; then
  rm -f "$dir/keystore.p12"
  keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=analytics.example \
    -ext SAN=dns:analytics.example,dns:games.studio.example -keystore "$dir/keystore.p12" -storetype PKCS12 \
    -storepass standin -keypass standin > /dev/null 2>&1
  keytool -exportcert -alias standin -keystore "$dir/keystore.p12" -storepass standin -file "$dir/standin.crt" > /dev/null 2>&1
  keytool -importcert -noprompt -alias standin -file "$dir/standin.crt" -keystore "$dir/truststore.p12" \
    -storetype PKCS12 -storepass standin > /dev/null 2>&1
fi
if [ -f "$dir/server.pid" ] && kill -0 "$(cat "$dir/server.pid")" 2> /dev/null; then
  exit 0
fi
setsid nohup java stubs/server/StandInServer.java "${HTTP_PORT:-80}" "${HTTPS_PORT:-443}" "$dir/keystore.p12" \
  stubs/server/offer.txt > "$dir/server.log" 2>&1 &
for i in $(seq 100); do
  if grep -q "stand-in server on" "$dir/server.log"; then
    sed -n 's/.*, pid \([0-9]*\)$/\1/p' "$dir/server.log" > "$dir/server.pid"
    exit 0
  fi
  sleep 0.2
done
cat "$dir/server.log"
exit 1
