#!/bin/bash
# Sets up and starts the plain stand-in for the Greenplum-style database cluster, built on
# PostgreSQL 15 from Debian: a coordinator (content -1, port 6000), primaries seg0 (6002) and
# seg1 (6003), and a synchronous streaming mirror of seg0 (6004), all owned by OS user gpadmin,
# plus the Greenplum-only catalog objects the agent queries (schema gp_stub on the coordinator).
# Run as root. Idempotent: a second run keeps the data, rewrites the settings and starts what is down.
set -euo pipefail

# The one place for the WAL archive command of every instance: pgbackrest archive-push into the stanza
# of its segment as the agent names them, <prefix><content>-<timeline> ({content} is put in per
# instance), with the agent's pgbackrest.config-file, the link to the config its applyConfig wrote.
PGBACKREST_CONFIG=${GP_STUB_PGBACKREST_CONFIG:-/home/gpadmin/adbm-agent/pgbackrest/pgbackrest.conf}
STANZA=${GP_STUB_STANZA_PREFIX:-seg}'{content}'-${GP_STUB_TIMELINE:-1}
ARCHIVE_COMMAND=${GP_STUB_ARCHIVE_COMMAND:-"/usr/bin/pgbackrest --config=$PGBACKREST_CONFIG --stanza=$STANZA archive-push %p"}

HERE=$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)
STUB_BIN=$(cd "$HERE/../bin" && pwd)
MASTER_DATA_DIRECTORY=/home/gpadmin/cluster/coord/gpseg-1
. "$HERE/lib.sh"

[ "$(id -u)" -eq 0 ] || { echo "setup.sh: run as root" >&2; exit 1; }
say() { echo "[cluster setup] $*"; }
as_gp() { runuser -u "$GP_USER" -- "$@"; }

# 1. Packages.
if [ ! -x "$PGBIN/postgres" ] || [ ! -x "$PGBIN/psql" ]; then
  # No Debian default cluster on 5432: the stand-in makes its own.
  mkdir -p /etc/postgresql-common/createcluster.d
  echo "create_main_cluster = false" > /etc/postgresql-common/createcluster.d/gp-stub.conf
  export DEBIAN_FRONTEND=noninteractive
  apt-get install -y -q postgresql-15 postgresql-client-15 \
    || { apt-get update -q && apt-get install -y -q postgresql-15 postgresql-client-15; }
fi
# pgbackrest archives the WAL; jq is used by its stand-in wrapper in stubs/bin.
if [ ! -x /usr/bin/pgbackrest ] || ! command -v jq >/dev/null; then
  export DEBIAN_FRONTEND=noninteractive
  apt-get install -y -q pgbackrest jq || { apt-get update -q && apt-get install -y -q pgbackrest jq; }
fi

# 2. The OS user and its login shell (must print nothing).
id "$GP_USER" >/dev/null 2>&1 || useradd -m -d /home/gpadmin -s /bin/bash "$GP_USER"
# pgbackrest's spool path (used by restore), which the package gives to user postgres, belongs to the cluster's user.
install -d -o "$GP_USER" -g "$GP_USER" -m 0750 /var/spool/pgbackrest
cat > /home/gpadmin/.bash_profile <<EOF
# Login shell of gpadmin for the Greenplum-style cluster stand-in (PostgreSQL 15), written by
# $HERE/setup.sh: the stand-in utilities first on PATH (another checkout's when the agent is
# started with AGENT_STUBS_BIN), then PostgreSQL 15's own.
export PATH="\${AGENT_STUBS_BIN:-$STUB_BIN}:$PGBIN:\$PATH"
export MASTER_DATA_DIRECTORY=$MASTER_DATA_DIRECTORY
export COORDINATOR_DATA_DIRECTORY=$MASTER_DATA_DIRECTORY
export PGPORT=6000 PGHOST=localhost PGUSER=$GP_USER
# pgbackrest reaches the instances through their sockets, which are in /tmp.
export PGBACKREST_PG1_SOCKET_PATH=/tmp
[ -r ~/.bash_profile.local ] && . ~/.bash_profile.local
true
EOF
chown "$GP_USER:$GP_USER" /home/gpadmin/.bash_profile
cd /home/gpadmin

# 3. Instances. Listen on localhost and on the address `hostname` resolves to.
HOST=$(hostname)
LISTEN=localhost
HOST_ADDR=$(getent ahostsv4 "$HOST" | awk 'NR==1{print $1}')
case "$HOST_ADDR" in ''|127.*) HOST_ADDR= ;; *) LISTEN="localhost,$HOST_ADDR" ;; esac

write_conf() { # datadir port synchronous_standby_names content
  local AC=${ARCHIVE_COMMAND//\{content\}/$4}
  AC=${AC//\'/\'\'}
  cat > "$1/stub.conf" <<EOF
# Settings of the Greenplum-style cluster stand-in, rewritten by stubs/cluster/setup.sh.
port = $2
listen_addresses = '$LISTEN'
unix_socket_directories = '/tmp'
shared_buffers = 64MB
logging_collector = on
log_directory = 'log'
wal_level = replica
max_wal_senders = 10
max_replication_slots = 10
wal_keep_size = 512MB
hot_standby = on
archive_mode = on
archive_command = '$AC'
synchronous_standby_names = '$3'
EOF
  chown "$GP_USER:$GP_USER" "$1/stub.conf"
  grep -q "^include 'stub.conf'" "$1/postgresql.conf" || echo "include 'stub.conf'" >> "$1/postgresql.conf"
  if [ -n "$HOST_ADDR" ] && ! grep -q "$HOST_ADDR/32" "$1/pg_hba.conf"; then
    printf 'host all all %s/32 trust\nhost replication all %s/32 trust\n' "$HOST_ADDR" "$HOST_ADDR" >> "$1/pg_hba.conf"
  fi
}

up() { # datadir
  if running "$1"; then as_gp "$PGBIN/pg_ctl" -D "$1" reload >/dev/null; say "running: $1 (settings reloaded)"
  else as_gp "$PGBIN/pg_ctl" -D "$1" -l "$1/startup.log" -w -t 120 start >/dev/null; say "started: $1"; fi
}

install -d -o "$GP_USER" -g "$GP_USER" -m 0755 "$GP_HOME" "$GP_HOME/coord" "$GP_HOME/primary" "$GP_HOME/mirror"
while read -r -u 3 dbid content role port dir; do
  if [ "$role" = p ]; then
    if [ ! -f "$dir/PG_VERSION" ]; then
      as_gp "$PGBIN/initdb" -D "$dir" -U "$GP_USER" --auth=trust -E UTF8 --locale=C >/dev/null
      say "initialised dbid $dbid: $dir"
    fi
    sync=""; [ "$dbid" = 2 ] && sync="*"
  else
    if [ ! -f "$dir/PG_VERSION" ]; then
      peer=$(awk -v c="$content" '$2 == c && $3 == "p" {print $4}' <<<"$GP_INSTANCES")
      as_gp "$PGBIN/pg_basebackup" -h 127.0.0.1 -p "$peer" -U "$GP_USER" -D "$dir" -X stream -R -c fast
      say "mirror dbid $dbid copied from port $peer: $dir"
    fi
    sync=""
  fi
  write_conf "$dir" "$port" "$sync" "$content"
  up "$dir"
done 3<<<"$GP_INSTANCES"

# 4. Wait until the mirror streams synchronously.
for _ in $(seq 60); do
  s=$(as_gp "$PGBIN/psql" -X -h localhost -p 6002 -d postgres -Atc "select sync_state from pg_stat_replication")
  [ "$s" = sync ] && break
  sleep 1
done
[ "$s" = sync ] || { echo "setup.sh: mirror of seg0 is not in sync (got '$s')" >&2; exit 1; }

# 5. Greenplum-only catalog objects on the coordinator (database postgres).
rows=$(while read -r dbid content role port dir; do
  echo "($dbid, $content, '$role', '$role', 'n', 'u', $port, '$HOST', '$HOST', '$dir'),"
done <<<"$GP_INSTANCES")
as_gp env MASTER_DATA_DIRECTORY="$MASTER_DATA_DIRECTORY" bash -c ". '$HERE/lib.sh'; coord_sql \"\$1\"" _ "
CREATE SCHEMA IF NOT EXISTS gp_stub;
CREATE TABLE IF NOT EXISTS gp_stub.gp_segment_configuration (
  dbid smallint PRIMARY KEY, content smallint NOT NULL, role \"char\" NOT NULL,
  preferred_role \"char\" NOT NULL, mode \"char\" NOT NULL, status \"char\" NOT NULL,
  port int NOT NULL, hostname text, address text, datadir text);
INSERT INTO gp_stub.gp_segment_configuration VALUES ${rows%,}
  ON CONFLICT (dbid) DO UPDATE SET content = EXCLUDED.content, role = EXCLUDED.role,
  preferred_role = EXCLUDED.preferred_role, port = EXCLUDED.port, hostname = EXCLUDED.hostname,
  address = EXCLUDED.address, datadir = EXCLUDED.datadir;

-- Greenplum-only settings, shown through a pg_settings view that shadows pg_catalog's.
CREATE TABLE IF NOT EXISTS gp_stub.gp_settings (name text PRIMARY KEY, setting text NOT NULL,
  vartype text NOT NULL, unit text, short_desc text);
INSERT INTO gp_stub.gp_settings VALUES
  ('gp_fts_mark_mirror_down_grace_period', '30', 'integer', 's', 'Time before FTS marks a mirror down.'),
  ('gp_fts_probe_interval', '60', 'integer', 's', 'Interval between FTS probes.'),
  ('gp_role', 'dispatch', 'enum', NULL, 'Role of this instance.')
  ON CONFLICT (name) DO NOTHING;
CREATE OR REPLACE VIEW gp_stub.pg_settings AS
  SELECT * FROM pg_catalog.pg_settings
  UNION ALL
  SELECT g.name, g.setting, g.unit, 'Greenplum stand-in', g.short_desc, NULL, 'sighup', g.vartype,
         'default', NULL, NULL, NULL::text[], g.setting, g.setting, NULL, NULL::int, false
  FROM gp_stub.gp_settings g WHERE g.name NOT IN (SELECT name FROM pg_catalog.pg_settings);

-- FTS probe: an instance is up when its postmaster.pid says ready or standby (all instances
-- belong to this OS user, so the coordinator can read their files); mode s = pair both up.
CREATE OR REPLACE FUNCTION gp_stub.gp_request_fts_probe_scan() RETURNS boolean
LANGUAGE plpgsql SECURITY DEFINER SET search_path = pg_catalog AS \$f\$
DECLARE r record; st text;
BEGIN
  FOR r IN SELECT dbid, datadir FROM gp_stub.gp_segment_configuration FOR UPDATE LOOP
    st := btrim(split_part(coalesce(pg_read_file(r.datadir || '/postmaster.pid', 0, 1024, true), ''), E'\n', 8));
    UPDATE gp_stub.gp_segment_configuration SET status = CASE WHEN st IN ('ready', 'standby')
      THEN 'u' ELSE 'd' END WHERE dbid = r.dbid;
  END LOOP;
  UPDATE gp_stub.gp_segment_configuration c SET mode = CASE WHEN (SELECT count(*) FROM
    gp_stub.gp_segment_configuration p WHERE p.content = c.content AND p.status = 'u') = 2
    THEN 's' ELSE 'n' END;
  RETURN true;
END \$f\$;

GRANT USAGE ON SCHEMA gp_stub TO PUBLIC;
GRANT SELECT ON ALL TABLES IN SCHEMA gp_stub TO PUBLIC;
ALTER DATABASE postgres SET search_path = \"\$user\", public, gp_stub, pg_catalog;
SELECT gp_stub.gp_request_fts_probe_scan();" >/dev/null
say "catalog objects ready; segment configuration:"
as_gp env MASTER_DATA_DIRECTORY="$MASTER_DATA_DIRECTORY" bash -c ". '$HERE/lib.sh'; catalog_instances"
