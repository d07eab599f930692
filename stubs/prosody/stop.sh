#!/bin/bash
# Stops the chat-server stand-in that start.sh started.
PROSODY_DIR="${PROSODY_DIR:-/tmp/mystyle-prosody}"
kill "$(cat "$PROSODY_DIR/prosody.pid")"
