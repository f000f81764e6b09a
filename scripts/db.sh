#!/bin/bash
# Scratch PostgreSQL 15 cluster for the start, the tests and CI: scripts/db.sh start|stop|status
# Runs as user postgres with its data in .run/pgdata, listens on 127.0.0.1:55432 only (unix
# socket in .run/pgdata), trust auth; database esp is created on the first start.
set -euo pipefail
cd "$(dirname "$0")/.."
BIN=/usr/lib/postgresql/15/bin
DATA=$PWD/.run/pgdata
PORT=55432
as_postgres() { (cd / && runuser -u postgres -- "$@"); }
running() { [ -x $BIN/pg_ctl ] && [ -d "$DATA" ] && as_postgres $BIN/pg_ctl -D "$DATA" status >/dev/null 2>&1; }

case "${1:-}" in
start)
    running && exit 0
    [ -x $BIN/pg_ctl ] || { apt-get update && apt-get install -y postgresql; }
    if [ ! -s "$DATA/PG_VERSION" ]; then
        mkdir -p "$DATA"
        chown postgres: "$DATA"
        chmod 700 "$DATA"
        as_postgres $BIN/initdb -D "$DATA" -U postgres -A trust -E UTF8 --locale=C >/dev/null
    fi
    as_postgres $BIN/pg_ctl -D "$DATA" -l "$DATA/server.log" -w -s \
        -o "-p $PORT -c listen_addresses=127.0.0.1 -k $DATA" start
    if ! as_postgres $BIN/psql -h 127.0.0.1 -p $PORT -U postgres -Atc \
            "SELECT 1 FROM pg_database WHERE datname = 'esp'" | grep -q 1; then
        as_postgres $BIN/createdb -h 127.0.0.1 -p $PORT -U postgres esp
    fi
    ;;
stop)
    running || exit 0
    as_postgres $BIN/pg_ctl -D "$DATA" -m fast -w -s stop
    ;;
status)
    if running; then echo "running on 127.0.0.1:$PORT"; else echo "stopped"; exit 3; fi
    ;;
*)
    echo "Usage: $0 start|stop|status" >&2
    exit 1
    ;;
esac
