#!/bin/bash
# Stops every instance of the plain stand-in for the Greenplum-style cluster (PostgreSQL 15):
# the mirror, the primaries, then the coordinator. Run as root or as gpadmin. Idempotent.
set -euo pipefail
HERE=$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)
. "$HERE/lib.sh"
as_gp() { if [ "$(id -u)" -eq 0 ]; then runuser -u "$GP_USER" -- "$@"; else "$@"; fi; }
cd /
rc=0
for role in m p; do
  while read -r dbid content r port dir; do
    [ "$r" = "$role" ] || continue
    if [ -f "$dir/PG_VERSION" ] && running "$dir"; then
      as_gp "$PGBIN/pg_ctl" -D "$dir" -m fast -w -t 120 stop >/dev/null && echo "stopped dbid $dbid: $dir" || rc=1
    else
      echo "not running dbid $dbid: $dir"
    fi
  done < <(sort -k2,2nr <<<"$GP_INSTANCES")
done
exit $rc
