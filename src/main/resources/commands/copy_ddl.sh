# Table restore, coordinator: the list of the tables that match the condition with their dependants
# (the table first, then inheritance children and partitions), under their new names when a suffix
# is given; the relations are renamed in the temporary instance, and the DDL of each goes to a file.
set -e -o pipefail
psql -X -q -At -v ON_ERROR_STOP=1 -v suffix='%3$s' -p %1$s -d %2$s -o %6$s <<'SQL'
with recursive rels as (
  select pgc.oid, pgc.oid as root, 0 as depth
  from pg_class pgc join pg_namespace pgn on pgn.oid = pgc.relnamespace
  where pgc.relkind in ('r', 'p') and not exists (select from pg_inherits i where i.inhrelid = pgc.oid)
    and (%5$s)
  union
  select i.inhrelid, r.root, r.depth + 1 from pg_inherits i join rels r on i.inhparent = r.oid),
names as (
  select r.root, r.depth, n.nspname || '.' || c.relname || :'suffix' as name
  from rels r join pg_class c on c.oid = r.oid join pg_namespace n on n.oid = c.relnamespace)
select json_agg(json_build_object(t.name, t.deps) order by t.name)
from (select max(name) filter (where depth = 0) as name, json_agg(name order by depth, name) as deps
      from names group by root) t;
SQL
psql -X -q -o /dev/null -v ON_ERROR_STOP=1 -v suffix='%13$s' -p %7$s -d %8$s <<'SQL'
select set_config('adbm.suffix', :'suffix', false);
do $body$
declare rel record;
begin
  if not %12$s then return; end if;
  for rel in
    with recursive rels as (
      select pgc.oid from pg_class pgc join pg_namespace pgn on pgn.oid = pgc.relnamespace
      where pgc.relkind in ('r', 'p') and not exists (select from pg_inherits i where i.inhrelid = pgc.oid)
        and (%11$s)
      union
      select i.inhrelid from pg_inherits i join rels r on i.inhparent = r.oid),
    renamed as (
      select oid from rels
      union select x.indexrelid from pg_index x join rels on x.indrelid = rels.oid
      union select d.objid from pg_depend d join rels on d.refobjid = rels.oid
        where d.classid = 'pg_class'::regclass and d.refclassid = 'pg_class'::regclass and d.deptype in ('a', 'i')
          and (select relkind from pg_class where oid = d.objid) = 'S')
    select c.oid, c.relname from renamed join pg_class c on c.oid = renamed.oid
  loop
    execute 'alter table ' || rel.oid::regclass || ' rename to ' || quote_ident(rel.relname || current_setting('adbm.suffix'));
  end loop;
end $body$;
SQL
for t in $(grep -o '"[^"]*"' %6$s | tr -d '"' | sort -u); do
  pg_dump -p %16$s -d %17$s -s -t "$t" -f "%18$s/$t.sql"
  echo "%18$s/$t.sql"
done
