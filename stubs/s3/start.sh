#!/usr/bin/env bash
# Plain stand-in S3 server (the npm package s3rver) for running the agent's S3 jobs on one machine.
# Test use only: fixed credentials S3RVER/S3RVER, no ACLs, SSE headers accepted and ignored.
#
# Starts s3rver in the background over TLS with a throwaway test CA, creates the bucket, waits until
# it answers, then prints KEY=VALUE lines (also written to $S3_STUB_RUN_DIR/s3.env). Idempotent: a
# running instance is reused; existing certificates and data are kept.
#
# Env (all optional):
#   S3_STUB_HOST      bind address / endpoint host   (default 127.0.0.1)
#   S3_STUB_PORT      TLS port                       (default 4568)
#   S3_STUB_BUCKET    bucket created at start        (default adbm-backup)
#   S3_STUB_TLS_DIR   CA + server cert/key           (default <this dir>/tls)
#   S3_STUB_DATA_DIR  s3rver object store            (default <this dir>/data)
#   S3_STUB_RUN_DIR   pid, log, s3.env               (default <this dir>/run)
#   S3_STUB_WAIT      seconds to wait for the port   (default 30)
set -euo pipefail

HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
HOST="${S3_STUB_HOST:-127.0.0.1}"
PORT="${S3_STUB_PORT:-4568}"
BUCKET="${S3_STUB_BUCKET:-adbm-backup}"
TLS_DIR="${S3_STUB_TLS_DIR:-$HERE/tls}"
DATA_DIR="${S3_STUB_DATA_DIR:-$HERE/data}"
RUN_DIR="${S3_STUB_RUN_DIR:-$HERE/run}"
WAIT="${S3_STUB_WAIT:-30}"
PID_FILE="$RUN_DIR/s3rver.pid"
LOG_FILE="$RUN_DIR/s3rver.log"
CA="$TLS_DIR/ca.pem"
CERT="$TLS_DIR/server.pem"
KEY="$TLS_DIR/server.key"

log() { echo "s3-stub: $*" >&2; }

is_ours() { # pid is alive and is an s3rver process
  [[ -n "${1:-}" ]] && kill -0 "$1" 2>/dev/null && tr '\0' ' ' <"/proc/$1/cmdline" 2>/dev/null | grep -q s3rver
}

answers() { # any HTTP status over TLS with our CA counts (unsigned requests get an S3 XML error)
  local code
  code="$(curl -s -o /dev/null -w '%{http_code}' --max-time 3 --cacert "$CA" "https://$HOST:$PORT/" || true)"
  [[ -n "$code" && "$code" != "000" ]]
}

# 1. npm deps
if [[ ! -x "$HERE/node_modules/.bin/s3rver" ]]; then
  log "installing npm dependencies"
  if [[ -f "$HERE/package-lock.json" ]]; then
    (cd "$HERE" && npm ci --no-audit --no-fund >&2)
  else
    (cd "$HERE" && npm install --no-audit --no-fund >&2)
  fi
fi

# 2. test CA + server certificate (CA PEM holds exactly one certificate)
mkdir -p "$TLS_DIR" "$DATA_DIR" "$RUN_DIR"
if [[ ! -s "$CA" || ! -s "$CERT" || ! -s "$KEY" ]] \
   || ! openssl verify -CAfile "$CA" "$CERT" >/dev/null 2>&1; then
  log "creating test CA and server certificate in $TLS_DIR"
  (
  umask 077
  openssl req -x509 -newkey rsa:2048 -sha256 -nodes -days 3650 \
    -subj "/CN=adbm-agent test S3 CA" \
    -addext "basicConstraints=critical,CA:TRUE" \
    -addext "keyUsage=critical,keyCertSign,cRLSign" \
    -keyout "$TLS_DIR/ca.key" -out "$CA" 2>/dev/null
  openssl req -newkey rsa:2048 -sha256 -nodes -subj "/CN=localhost" \
    -keyout "$KEY" -out "$TLS_DIR/server.csr" 2>/dev/null
  printf '%s\n' "basicConstraints=CA:FALSE" "keyUsage=critical,digitalSignature,keyEncipherment" \
    "extendedKeyUsage=serverAuth" "subjectAltName=DNS:localhost,IP:127.0.0.1" >"$TLS_DIR/server.ext"
  openssl x509 -req -sha256 -days 3650 -in "$TLS_DIR/server.csr" -CA "$CA" -CAkey "$TLS_DIR/ca.key" \
    -CAcreateserial -extfile "$TLS_DIR/server.ext" -out "$CERT" 2>/dev/null
  rm -f "$TLS_DIR/server.csr" "$TLS_DIR/server.ext" "$TLS_DIR/ca.srl"
  chmod 644 "$CA" "$CERT"
  )
  # a server still running with the old certificate must go
  if is_ours "$(cat "$PID_FILE" 2>/dev/null || true)"; then bash "$HERE/stop.sh"; fi
fi

# 3. start (unless ours is already running)
PID="$(cat "$PID_FILE" 2>/dev/null || true)"
if is_ours "$PID" && answers; then
  log "already running (pid $PID)"
else
  if is_ours "$PID"; then bash "$HERE/stop.sh"; fi
  rm -f "$PID_FILE"
  if answers; then log "something else answers on https://$HOST:$PORT"; exit 1; fi
  log "starting s3rver on https://$HOST:$PORT (log $LOG_FILE)"
  # --openssl-legacy-provider: s3rver makes ListObjectsV2 continuation tokens with DES, which
  # OpenSSL 3 only has in its legacy provider (without it a truncated listing answers 500).
  setsid node --openssl-legacy-provider "$HERE/node_modules/s3rver/bin/s3rver.js" -d "$DATA_DIR" -a "$HOST" -p "$PORT" \
    --key "$KEY" --cert "$CERT" --no-vhost-buckets --configure-bucket "$BUCKET" \
    </dev/null >>"$LOG_FILE" 2>&1 &
  PID=$!
  echo "$PID" >"$PID_FILE"
  for ((i = 0; i < WAIT * 4; i++)); do
    if ! kill -0 "$PID" 2>/dev/null; then
      log "s3rver exited; last log lines:"; tail -n 20 "$LOG_FILE" >&2; rm -f "$PID_FILE"; exit 1
    fi
    answers && break
    sleep 0.25
  done
  if ! answers; then
    log "no answer on https://$HOST:$PORT after ${WAIT}s"; tail -n 20 "$LOG_FILE" >&2
    bash "$HERE/stop.sh"; exit 1
  fi
  # --configure-bucket runs just before listen, so the bucket exists once the port answers
fi

# 4. report
tee "$RUN_DIR/s3.env" <<INFO
S3_STUB_URL=https://$HOST:$PORT
S3_STUB_ENDPOINT=$HOST:$PORT
S3_STUB_URI_TYPE=path
S3_STUB_REGION=us-east-1
S3_STUB_BUCKET=$BUCKET
S3_STUB_ACCESS_KEY=S3RVER
S3_STUB_SECRET_KEY=S3RVER
S3_STUB_CA_FILE=$CA
S3_STUB_PID=$PID
S3_STUB_LOG=$LOG_FILE
INFO
