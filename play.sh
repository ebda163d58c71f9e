#!/usr/bin/env bash
# Starts the stand-in server and the game in MicroEmulator's window at 240x400, under Xvfb when
# there is no display. NAME=VALUE arguments replace app properties: ./play.sh PROMO=1 ANALYTICS=0
set -e
cd "$(dirname "$0")"
[ -f target/MonsterTruck.jar ] && [ -f target/lib/microemulator.jar ] || mvn -B -q package -DskipTests
stubs/server/start.sh
jad=target/play.jad
cp target/MonsterTruck.jad "$jad"
for setting in "$@"; do
  sed -i "s|^${setting%%=*}: .*|${setting%%=*}: ${setting#*=}|" "$jad"
done
if [ -z "$DISPLAY" ]; then
  export DISPLAY=:99
  Xvfb :99 -screen 0 480x640x24 > /dev/null 2>&1 &
  sleep 1
fi
exec java -Djdk.net.hosts.file=stubs/server/hosts -Djavax.net.ssl.trustStore=target/standin/truststore.p12 \
  -Djavax.net.ssl.trustStorePassword=standin -Djavax.net.ssl.trustStoreType=PKCS12 \
  -cp target/lib/microemulator.jar:target/MonsterTruck-stubs.jar org.microemu.app.Main --appclassloader relaxed \
  --resizableDevice 240 400 --appclasspath target/MonsterTruck.jar --propertiesjad "$jad" MonsterTruckMIDlet
