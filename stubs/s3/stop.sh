#!/usr/bin/env bash
# Plain stand-in S3 server (the npm package s3rver) for running the agent's S3 jobs on one machine.
# Stops the instance started by start.sh (pid from $S3_STUB_RUN_DIR/s3rver.pid). Keeps tls/ and data/;
# `rm -rf tls data run` beside this script for a clean slate. Idempotent.
set -euo pipefail

HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
RUN_DIR="${S3_STUB_RUN_DIR:-$HERE/run}"
PID_FILE="$RUN_DIR/s3rver.pid"

PID="$(cat "$PID_FILE" 2>/dev/null || true)"
if [[ -z "$PID" ]]; then echo "s3-stub: not running (no pid file)" >&2; exit 0; fi
if kill -0 "$PID" 2>/dev/null && tr '\0' ' ' <"/proc/$PID/cmdline" 2>/dev/null | grep -q s3rver; then
  kill "$PID"
  for ((i = 0; i < 40; i++)); do kill -0 "$PID" 2>/dev/null || break; sleep 0.25; done
  if kill -0 "$PID" 2>/dev/null; then kill -9 "$PID"; fi
  echo "s3-stub: stopped pid $PID" >&2
else
  echo "s3-stub: pid $PID not running (stale pid file removed)" >&2
fi
rm -f "$PID_FILE" "$RUN_DIR/s3.env"
