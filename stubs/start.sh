#!/usr/bin/env bash
# Starts the stand-ins for Free4U's Parse backend (https://api.parse.com/1/) and its image and
# sponsor servers, written for this project. Idempotent, as root, on Debian 12:
#   installs what is missing (PostgreSQL 15 + PostGIS, openssl, curl, a JDK's keytool, and the
#   app build's aapt, android-framework-res and maven; npm ci),
#   creates/starts a PostgreSQL cluster owned by the postgres user (port 5433, 127.0.0.1 only),
#   makes a self-signed certificate (api.parse.com, sponsor.example, localhost) and a Java trust
#   store for it (.run/truststore.p12, password changeit), (re)starts the node server
#   (server/index.js; ports 443 and 80; log .run/server.log, pid .run/server.pid), waits for
#   https://api.parse.com/1/health and seeds the data (server/seed.js).
# The JVM then needs: -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=stubs/.run/truststore.p12
#   -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12
set -euo pipefail

STUBS="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
RUN="$STUBS/.run"
PG_PORT="${FREE4U_PG_PORT:-5433}"
PG_BIN=/usr/lib/postgresql/15/bin
mkdir -p "$RUN"
log() { echo "[free4u stand-ins] $*"; }

# 1. Packages
need=()
[ -x "$PG_BIN/initdb" ] || need+=(postgresql-15)
[ -f /usr/share/postgresql/15/extension/postgis.control ] || need+=(postgresql-15-postgis-3)
command -v openssl >/dev/null || need+=(openssl)
command -v curl >/dev/null || need+=(curl ca-certificates)
command -v keytool >/dev/null || need+=(openjdk-17-jdk-headless)
# the app's build: Debian's aapt and the framework resources it compiles against
command -v aapt >/dev/null || need+=(aapt)
[ -f /usr/share/android-framework-res/framework-res.apk ] || need+=(android-framework-res)
command -v mvn >/dev/null || need+=(maven)
if [ ${#need[@]} -gt 0 ]; then
  log "installing ${need[*]}"
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q "${need[@]}"
fi
command -v node >/dev/null || { log "node (20.19+) is required"; exit 1; }
if [ ! -d "$STUBS/server/node_modules" ]; then
  log "npm ci"
  (cd "$STUBS/server" && npm ci --no-audit --no-fund)
fi

# 2. PostgreSQL cluster, run as the postgres user (postgres refuses root). Kept under .run when
# the postgres user can reach it, else in the postgres user's home.
PGDATA="$RUN/pg"
chmod 755 "$RUN"
if ! runuser -u postgres -- test -x "$RUN"; then PGDATA=/var/lib/postgresql/free4u-pg; fi
pg() { runuser -u postgres -- "$PG_BIN/$@"; }
if [ ! -f "$PGDATA/PG_VERSION" ]; then
  log "creating the PostgreSQL cluster in $PGDATA"
  rm -rf "$PGDATA"; mkdir -p "$PGDATA"; chown postgres:postgres "$PGDATA"; chmod 700 "$PGDATA"
  pg initdb -D "$PGDATA" -U postgres -A trust -E UTF8 --locale=C >/dev/null
  printf "port = %s\nlisten_addresses = '127.0.0.1'\nunix_socket_directories = ''\n" "$PG_PORT" >> "$PGDATA/postgresql.conf"
fi
if ! pg pg_ctl -D "$PGDATA" status >/dev/null 2>&1; then
  log "starting PostgreSQL on 127.0.0.1:$PG_PORT"
  pg pg_ctl -D "$PGDATA" -l "$PGDATA/server.log" -w -t 60 start >/dev/null
fi
psql() { PGOPTIONS='-c client_min_messages=warning' command psql -h 127.0.0.1 -p "$PG_PORT" -U postgres -v ON_ERROR_STOP=1 -qtA "$@"; }
[ "$(psql -d postgres -c "select 1 from pg_database where datname='free4u'")" = 1 ] || psql -d postgres -c "create database free4u"
psql -d free4u -c "create extension if not exists postgis" >/dev/null

# 3. Certificate for the https hosts and a Java trust store that trusts it
if [ ! -s "$RUN/cert.pem" ] || [ ! -s "$RUN/key.pem" ]; then
  log "making the certificate"
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=api.parse.com" \
    -addext "subjectAltName=DNS:api.parse.com,DNS:sponsor.example,DNS:localhost,IP:127.0.0.1" \
    -keyout "$RUN/key.pem" -out "$RUN/cert.pem" 2>/dev/null
  rm -f "$RUN/truststore.p12"
fi
if [ ! -s "$RUN/truststore.p12" ]; then
  keytool -importcert -noprompt -alias free4u-standin -file "$RUN/cert.pem" \
    -keystore "$RUN/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi

# 4. The node server (restarted if it runs)
if [ -f "$RUN/server.pid" ] && kill -0 "$(cat "$RUN/server.pid")" 2>/dev/null; then
  pid="$(cat "$RUN/server.pid")"
  log "stopping the running server ($pid)"
  kill "$pid"
  for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.2; done
fi
rm -f "$RUN/server.pid"
log "starting the server (log $RUN/server.log)"
(cd "$RUN" && exec setsid nohup node "$STUBS/server/index.js" >>"$RUN/server.log" 2>&1 </dev/null) &
echo $! >"$RUN/server.pid"
ok=
for _ in $(seq 120); do
  if curl -sf --resolve api.parse.com:443:127.0.0.1 --cacert "$RUN/cert.pem" https://api.parse.com/1/health >/dev/null; then ok=1; break; fi
  kill -0 "$(cat "$RUN/server.pid")" 2>/dev/null || break
  sleep 0.5
done
if [ -z "$ok" ]; then log "the server did not come up:"; tail -30 "$RUN/server.log"; exit 1; fi

# 5. Data
log "seeding"
node "$STUBS/server/seed.js"
log "up: https://api.parse.com/1/ (443), images on :80, trust store $RUN/truststore.p12 (changeit)"
