# Table restore: the tables that match the condition and their dependants (inheritance children and
# partitions, at any depth) in the temporary instance, written as the restore filter of the database.
set -e -o pipefail
psql -X -q -At -v ON_ERROR_STOP=1 -p %1$s -d %2$s -o %3$s <<'SQL'
with recursive rels as (
  select pgc.oid from pg_class pgc join pg_namespace pgn on pgn.oid = pgc.relnamespace
  where pgc.relkind in ('r', 'p') and not exists (select from pg_inherits i where i.inhrelid = pgc.oid)
    and (%4$s)
  union
  select i.inhrelid from pg_inherits i join rels r on i.inhparent = r.oid)
select json_agg(json_build_object('dbName', d.datname, 'dbOid', d.oid::bigint, 'tables', t.tables))
from pg_database d, (
  select json_agg(json_build_object('schema', n.nspname, 'name', c.relname, 'oid', c.oid::bigint,
    'relfilenode', c.relfilenode::bigint, 'toastRelfilenode', tc.relfilenode::bigint) order by c.oid) as tables
  from rels join pg_class c on c.oid = rels.oid join pg_namespace n on n.oid = c.relnamespace
  left join pg_class tc on tc.oid = c.reltoastrelid) t
where d.datname = current_database();
SQL
