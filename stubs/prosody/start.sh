#!/bin/bash
# Starts the chat-server stand-in (prosody with prosody.cfg.lua beside this script) in the background
# with the box's account box1/box1pw and a sender account sender1/sender1pw, and waits for port 5222.
# Data under $PROSODY_DIR (default /tmp/mystyle-prosody). Stop with stop.sh.
set -e
cd "$(dirname "$0")"
export PROSODY_DIR="${PROSODY_DIR:-/tmp/mystyle-prosody}"
mkdir -p "$PROSODY_DIR/data" "$PROSODY_DIR/certs"
prosodyctl --config prosody.cfg.lua register box1 localhost box1pw
prosodyctl --config prosody.cfg.lua register sender1 localhost sender1pw
prosody -F --config "$PWD/prosody.cfg.lua" >"$PROSODY_DIR/stdout.log" 2>&1 &
for i in $(seq 100); do
	if (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; then exit 0; fi
	sleep 0.1
done
echo "prosody did not open port 5222, see $PROSODY_DIR" >&2
exit 1
