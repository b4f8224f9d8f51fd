# Shared settings and helpers of the plain stand-in for the Greenplum-style cluster, built on
# PostgreSQL 15 from Debian. Sourced by stubs/cluster/*.sh and by the utility stand-ins in stubs/bin.

PGBIN=/usr/lib/postgresql/15/bin
GP_USER=gpadmin
GP_HOME=/home/gpadmin/cluster
# One instance a line: dbid content role port datadir
GP_INSTANCES="1 -1 p 6000 $GP_HOME/coord/gpseg-1
2 0 p 6002 $GP_HOME/primary/gpseg0
3 1 p 6003 $GP_HOME/primary/gpseg1
4 0 m 6004 $GP_HOME/mirror/gpseg0"
COORD_DIR=${MASTER_DATA_DIRECTORY:-$GP_HOME/coord/gpseg-1}

# Port from the stand-in's own settings file in a data dir.
conf_port() { sed -n 's/^port *= *\([0-9]*\).*/\1/p' "$1/stub.conf" 2>/dev/null | tail -n 1; }

running() { # pg_ctl refuses root, so root asks as gpadmin
  if [ "$(id -u)" -eq 0 ]; then runuser -u "$GP_USER" -- "$PGBIN/pg_ctl" -D "$1" status
  else "$PGBIN/pg_ctl" -D "$1" status; fi >/dev/null 2>&1
}

# Starts a data dir in the background; its output goes to <dir>/startup.log so no pipe stays open.
start_dir() { "$PGBIN/pg_ctl" -D "$1" -l "$1/startup.log" -w -t "${2:-120}" start >/dev/null; }

# Runs SQL on the coordinator's postgres database; rows as a|b|c.
coord_sql() {
  PGOPTIONS="-c client_min_messages=warning" "$PGBIN/psql" -X -q -At -F '|' -v ON_ERROR_STOP=1 -h localhost \
    -p "$(conf_port "$COORD_DIR")" -U "$GP_USER" -d postgres -c "$1"
}

# dbid|content|role|port|hostname|datadir|status, coordinator first.
catalog_instances() {
  coord_sql "select dbid, content, role, port, hostname, datadir, status
             from gp_stub.gp_segment_configuration order by content, role desc, dbid"
}

# True when a host name resolves to this machine (every stand-in host is this machine).
is_local_host() {
  local a l
  for a in $(getent ahosts "$1" | awk '{print $1}' | sort -u); do
    case $a in 127.*|::1) return 0 ;; esac
    for l in $(hostname -I 2>/dev/null); do [ "$a" = "$l" ] && return 0; done
  done
  return 1
}
