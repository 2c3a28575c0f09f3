#!/usr/bin/env bash
# Starts kamailio on loopback (when installed) and launches the app at SplashScreen under
# Robolectric with the app-server stand-in; see README.md.
set -euo pipefail
cd "$(dirname "$0")"
pidfile=$(mktemp -u)
if command -v kamailio >/dev/null && ! ss -uln | grep -q "127.0.0.1:5060 "; then
	mkdir -p /run/kamailio
	kamailio -f /etc/kamailio/kamailio.cfg -l udp:127.0.0.1:5060 -P "$pidfile"
	trap 'kill "$(cat "$pidfile")" 2>/dev/null || true' EXIT
fi
mvn -B -q --no-transfer-progress test -Dtest=AppStart | grep -v "^\[Robolectric\] WARN"
