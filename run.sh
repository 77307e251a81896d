#!/usr/bin/env bash
# Runs the built MIDlet (./build.sh) in MicroEmulator with its stand-ins: the road-report and tile
# server, BlueCove's emulated Bluetooth stack with a GPS receiver on it, the location API, the SMS
# network, the backlight and a null sound card (see README). Arguments go to MicroEmulator,
# e.g. --rms memory for a first run every time.
#   MESSAGE=file   lines that the server answers to the start's check (w.php)
#   EMULATOR=org.microemu.app.Headless   no window
set -eu
cd "$(dirname "$0")"
JAVA=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25* | head -n 1)}/bin/java
LIB=stubs/target/lib
TRACK=${TRACK:-$PWD/src/main/resources/gps/track.nmea}
HTTP_PORT=${HTTP_PORT:-18080}
BT_PORT=${BT_PORT:-18099}
BT="-Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=localhost -Dbluecove.emu.rmiRegistryPort=$BT_PORT"
pids=""
stop() {
  # The receiver first: BlueCove's shutdown waits for the emulated stack while it is still up.
  for pid in $pids; do order="$pid ${order:-}"; done
  for pid in ${order:-}; do
    kill "$pid" 2>/dev/null && sleep 1
    kill -9 "$pid" 2>/dev/null || true
  done
}
trap stop EXIT

"$JAVA" -cp stubs/target/stubs.jar stubs.RoadServer --port "$HTTP_PORT" --seed stubs/seed-reports.txt ${MESSAGE:+--message "$MESSAGE"} &
pids="$pids $!"
"$JAVA" -cp "$LIB/bluecove.jar:$LIB/bluecove-emu.jar" com.intel.bluetooth.emu.EmuServer --port "$BT_PORT" &
pids="$pids $!"
for i in $(seq 60); do (: < "/dev/tcp/127.0.0.1/$BT_PORT") 2>/dev/null && break; sleep 0.5; done
"$JAVA" $BT -cp "stubs/target/stubs.jar:$LIB/bluecove.jar:$LIB/bluecove-emu.jar" stubs.BluetoothGpsDevice "$TRACK" &
pids="$pids $!"
sleep 3

ALSA_CONFIG_PATH=/usr/share/alsa/alsa.conf:$PWD/stubs/alsa-null.conf "$JAVA" \
  -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$HTTP_PORT" $BT -Dgps.track="$TRACK" \
  -cp "$LIB/microemulator.jar:stubs/target/stubs.jar:$LIB/microemu-jsr-120.jar:$LIB/bluecove.jar:$LIB/bluecove-emu.jar" \
  ${EMULATOR:-org.microemu.app.Main} --device stubs.SoftKeyDevice --appclassloader relaxed "$@" midlet/target/InfoDrogowe.jar
