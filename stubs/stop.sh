#!/usr/bin/env bash
# Stops the stand-ins for Free4U's Parse backend and image servers (written for this project):
# the node server of .run/server.pid and the PostgreSQL cluster that start.sh started.
set -u
STUBS="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
RUN="$STUBS/.run"
if [ -f "$RUN/server.pid" ]; then
  pid="$(cat "$RUN/server.pid")"
  if kill -0 "$pid" 2>/dev/null; then
    kill "$pid"
    for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.2; done
  fi
  rm -f "$RUN/server.pid"
fi
for d in "$RUN/pg" /var/lib/postgresql/free4u-pg; do
  if [ -f "$d/PG_VERSION" ]; then
    runuser -u postgres -- /usr/lib/postgresql/15/bin/pg_ctl -D "$d" status >/dev/null 2>&1 &&
      runuser -u postgres -- /usr/lib/postgresql/15/bin/pg_ctl -D "$d" -m fast -w stop >/dev/null
  fi
done
echo "[free4u stand-ins] stopped"
