#!/usr/bin/env bash
# Plain stand-in for the manager, used to run the agent on one machine (not the real manager).
# Starts server mode in the background (building the jar first if it is missing) and waits until
# Eureka answers, the gRPC port listens and the manager is registered in Eureka.
# Env: MANAGER_LOG (/tmp/manager-stub.log), MANAGER_PID_FILE (/tmp/manager-stub.pid),
#      MANAGER_HTTP_PORT (8761), MANAGER_GRPC_PORT (9090), MANAGER_FILES_DIR (./received-files).
# Extra arguments go to the app (e.g. --manager.app-name=...).
# Send a call afterwards: java -jar <this dir>/target/manager-stub.jar call <rpcName> <request.json> [agentHost:port]
set -euo pipefail
DIR="$(cd "$(dirname "$0")" && pwd)"
JAR="$DIR/target/manager-stub.jar"
LOG="${MANAGER_LOG:-/tmp/manager-stub.log}"
PID_FILE="${MANAGER_PID_FILE:-/tmp/manager-stub.pid}"
HTTP_PORT="${MANAGER_HTTP_PORT:-8761}"
GRPC_PORT="${MANAGER_GRPC_PORT:-9090}"
FILES_DIR="${MANAGER_FILES_DIR:-./received-files}"

[ -f "$JAR" ] || mvn -B -q -f "$DIR/pom.xml" package -DskipTests

nohup java -jar "$JAR" --server.port="$HTTP_PORT" --manager.grpc-port="$GRPC_PORT" \
    --manager.files-dir="$FILES_DIR" "$@" >"$LOG" 2>&1 &
PID=$!
echo "$PID" >"$PID_FILE"

for _ in $(seq 1 120); do
    if ! kill -0 "$PID" 2>/dev/null; then
        echo "manager stand-in died, see $LOG" >&2; tail -20 "$LOG" >&2; exit 1
    fi
    if (exec 3<>"/dev/tcp/127.0.0.1/$GRPC_PORT") 2>/dev/null &&
       curl -sf -H 'Accept: application/json' "http://localhost:$HTTP_PORT/eureka/apps" | grep -q '"grpcPort"'; then
        echo "manager stand-in up: pid $PID, eureka http://localhost:$HTTP_PORT/eureka, grpc port $GRPC_PORT, log $LOG"
        exit 0
    fi
    sleep 1
done
echo "manager stand-in not ready after 120 s, see $LOG" >&2
exit 1
