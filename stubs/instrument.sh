#!/usr/bin/env bash
# Starts the instrument's stand-in (stubs/InstrumentStandIn.java) on a virtual serial cable: socat
# makes a pty pair whose tool end is $INSTRUMENT_LINK (default /dev/ttyUSB0, which the tool lists as
# "ttyUSB0"), and the stand-in answers on the other end. Ctrl-C stops both.
# Usage: bash stubs/instrument.sh [0=boot.bin] [6=app.bin] [5=table.bin] [serial=1234] [part=PN-7] ...
set -eu
root=$(cd "$(dirname "$0")/.." && pwd)
link=${INSTRUMENT_LINK:-/dev/ttyUSB0}
end=$(mktemp -u /tmp/instrument.XXXXXX)
mvn -q -B -f "$root/pom.xml" test-compile
socat pty,raw,echo=0,link="$end" pty,raw,echo=0,link="$link" &
socat_pid=$!
trap 'kill $socat_pid 2>/dev/null' EXIT
while [ ! -e "$end" ] || [ ! -e "$link" ]; do sleep 0.1; done
echo "Instrument stand-in on $link"
java -cp "$root/target/classes:$root/target/test-classes" stubs.InstrumentStandIn "$end" "$@"
