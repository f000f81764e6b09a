#!/bin/bash
# Builds everything and runs the tests (README's test command).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -ntp test
