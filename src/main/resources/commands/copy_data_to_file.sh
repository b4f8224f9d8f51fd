# Table restore, segment: the rows of the tables that match the condition and of their dependants
# (inheritance children and partitions), each relation's own rows only, as gzipped COPY text in
# <directory>/<name><suffix>_<segment id>.gz.
set -e -o pipefail
rels=$(psql -X -q -At -v ON_ERROR_STOP=1 -v suffix='%3$s' -p %1$s -d %2$s <<'SQL'
with recursive rels as (
  select pgc.oid from pg_class pgc join pg_namespace pgn on pgn.oid = pgc.relnamespace
  where pgc.relkind in ('r', 'p') and not exists (select from pg_inherits i where i.inhrelid = pgc.oid)
    and (%5$s)
  union
  select i.inhrelid from pg_inherits i join rels r on i.inhparent = r.oid)
select quote_ident(n.nspname) || '.' || quote_ident(c.relname), n.nspname || '.' || c.relname || :'suffix'
from rels join pg_class c on c.oid = rels.oid join pg_namespace n on n.oid = c.relnamespace;
SQL
)
while IFS='|' read -r rel name; do
  [ -n "$rel" ] || continue
  psql -X -q -v ON_ERROR_STOP=1 -p %1$s -d %2$s -c "copy (select * from only $rel) to stdout" | gzip > "%7$s/${name}_%8$s.gz"
  echo "%7$s/${name}_%8$s.gz"
done <<< "$rels"
