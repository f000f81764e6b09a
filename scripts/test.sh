#!/bin/bash
# Builds everything and runs the tests (README's test command); the server tests use the scratch
# PostgreSQL, which this starts.
set -euo pipefail
cd "$(dirname "$0")/.."
scripts/db.sh start
mvn -B -ntp test "$@"
