/*
 * Holds shell command and SQL templates for the agent, plus a read-only map of script bodies that
 * the static initializer loads from classpath resources under commands/. The templates carry %s
 * and %d placeholders that callers fill in with String.format before running them. The script map
 * is filled once, when the class is first loaded, and read afterwards through getCommand with an
 * upper-case key such as COPY_DDL_KEY.
 */
package io.arenadata.adbm.agent.pgbackrest.model;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

@Slf4j
@UtilityClass
public class AgentCommands {

    public static final int PG_CTL_START_IGNORED_EXIT_CODE = 1;
    public static final int PG_CTL_STOP_IGNORED_EXIT_CODE = 1;

    /**
     * Arguments are host, then port; the -q flag keeps pg_isready silent, so the trailing echo $?
     * makes its exit status the only output.
     */
    public static final String PG_IS_READY_COMMAND_TEMPLATE = "PGOPTIONS=\"-c gp_session_role=utility\" pg_isready -h %s -p %d -d postgres -q; echo $?";

    /**
     * psql -Atc prints bare rows, one sync_state per replication connection, with no header or
     * alignment.
     */
    public static final String MIRROR_SYNCED_COMMAND_TEMPLATE = "PGOPTIONS=\"-c gp_session_role=utility\" psql -h %s -p %d -d postgres -Atc \"select sync_state from pg_stat_replication;\";";

    public static final String LOCAL_PG_IS_READY_COMMAND_TEMPLATE = "PGOPTIONS=\"-c gp_session_role=utility\" pg_isready -p %d -d postgres -q; echo $?";

    /**
     * sum() folds the matching rows into a single row, so the caller reads one value.
     */
    public static final String SQL_GET_WAIT_TIME_COMMAND =
            "SELECT sum(setting::int) as setting FROM pg_settings WHERE name = 'gp_fts_mark_mirror_down_grace_period'";

    public static final String GP_RECOVER_SEG_COMMAND = "gprecoverseg -aF -vvv";

    public static final String GP_REQUEST_FTS_PROBE_FUNCTION = "SELECT gp_request_fts_probe_scan();";

    public static final String GP_GET_VERSION_COMMAND = "gppkg --version";

    public static final String GP_GET_VERSION_PG_CTL_COMMAND = "pg_ctl --gp-version";

    public static final String PGBACKREST_GET_VERSION_COMMAND = "pgbackrest --version";

    public static final String PG_GET_VERSION_COMMAND = "pg_ctl --version";

    /**
     * Placeholders are the port (%d), then the data directory (%s); -w -t 10 makes pg_ctl wait up
     * to ten seconds for startup.
     */
    public static final String START_SEGMENT_COMMAND_TEMPLATE = "pg_ctl -o \"-p %d -c gp_role=utility -c shared_preload_libraries='' -c archive_mode=off -c log_min_messages=debug2\" -D %s start -w -t 10";

    /**
     * Same as START_SEGMENT_COMMAND_TEMPLATE except that synchronous_commit is also turned off.
     */
    public static final String START_TEMP_SEGMENT_COMMAND_TEMPLATE = "pg_ctl -o \"-p %d -c gp_role=utility -c shared_preload_libraries='' -c synchronous_commit=off -c archive_mode=off -c log_min_messages=debug2\" -D %s start -w -t 10";

    public static final String STOP_SEGMENT_COMMAND_TEMPLATE = "pg_ctl -D %s stop -w";

    /**
     * Prints 0 while postmaster.pid exists in the data directory and a nonzero status once it is
     * gone.
     */
    public static final String WAIT_RECOVERY_FINISHED_COMMAND_TEMPLATE = "test -f %s/postmaster.pid; echo $?";

    public static final String GET_PG_CONTROL_DATA_COMMAND_TEMPLATE = "pg_controldata %s";

    /**
     * The grep keeps the "Minimum recovery ending location:" line and awk prints its fifth field,
     * the LSN in hex/hex form.
     */
    public static final String GET_MINIMUM_RECOVERY_ENDING_LOCATION_TEMPLATE = "pg_controldata %s | grep -oE 'Minimum recovery ending location:\\s+[0-9A-F]+/[0-9A-F]+' | awk '{print $5}'";

    public static final String CREATE_PGBACKREST_CONFIG_TEMPLATE = "create pgbackrest config: %s";

    public static final String CREATE_SYMLINK_TO_PGBACKREST_CONFIG_TEMPLATE = "create symbolic link to pgbackrest config: %s";

    /**
     * Both this and the host-file commands fall back to ~/arenadata_configs when
     * PATH_ARENADATA_CONFIGS is unset, so they must share that default to find the same tmp
     * directory.
     */
    public static final String MAKE_CONFIG_TEMP_DIRECTORY = "mkdir -p \"${PATH_ARENADATA_CONFIGS:-`echo ~`/arenadata_configs}\"/tmp";

    /**
     * Writes each distinct up host holding a mirror or a non-master primary to adb_hosts.conf; the
     * copy commands read that file and REMOVE_ACTIVE_HOSTS_FILE deletes it.
     */
    public static final String CREATE_ACTIVE_HOSTS_FILE = "PGOPTIONS=\"-c gp_session_role=utility\" psql postgres -Atc \"select distinct hostname from gp_segment_configuration where status = 'u' and ((role = 'p' and content != '-1') or (role = 'm'));\" > ${PATH_ARENADATA_CONFIGS:-`echo ~`/arenadata_configs}/tmp/adb_hosts.conf";

    public static final String COPY_CERTIFICATE_TO_ALL_ACTIVE_HOSTS_V6 = "gpscp -v -f ${PATH_ARENADATA_CONFIGS:-`echo ~`/arenadata_configs}/tmp/adb_hosts.conf `hostname`:%s =:%s";

    public static final String COPY_CERTIFICATE_TO_ALL_ACTIVE_HOSTS_V7 = "gpsync -v -f ${PATH_ARENADATA_CONFIGS:-`echo ~`/arenadata_configs}/tmp/adb_hosts.conf `hostname`:%s =:%s";

    public static final String REMOVE_ACTIVE_HOSTS_FILE = "rm -f ${PATH_ARENADATA_CONFIGS:-`echo ~`/arenadata_configs}/tmp/adb_hosts.conf";

    public static final String LOAD_DDL = "psql -d %s -f %s";

    /**
     * Takes seven %s values; <SEGID> is left literal for COPY ... ON SEGMENT, which puts each
     * segment's content id in its place so every segment reads its own gzip file.
     */
    public static final String LOAD_TABLE_DATA = "psql -d %s -Atc \"COPY %s FROM PROGRAM 'gzip -dc %s/%s<SEGID>-%s/%s/%s_<SEGID>.gz' ON SEGMENT\"";

    public static final String DROP_TABLE = "psql -d %s -Atc \"drop table if exists %s\"";

    public static final String GET_DATABASES_QUERY = "select datname from pg_database;";

    public static final String COPY_DDL_KEY = "COPY_DDL";

    public static final String COPY_DATA_TO_FILE_KEY = "COPY_DATA_TO_FILE";

    public static final String GET_TABLE_OIDS_KEY = "GET_TABLE_OIDS";

    public static final String GET_PG_SETTING_TEMPLATE = "select setting from pg_settings where name = '%s'";

    /**
     * ls -htp lists newest first, head keeps the given count, and grep trims each path to the part
     * after the base directory so tar -r appends entries relative to the -C directory.
     */
    public static final String PACK_POSTGRES_LOGS = "ls -htp %s/%s/*.{csv,log} | head -n %d | grep -oe \"%s/.*$\" | xargs -I {} tar -rf %s -C %s {}";

    /**
     * The doubled %% survives String.format as a single %, so awk receives printf("%s"...) and
     * emits one JSON object with type, source and target.
     */
    public static final String POSIX_CHECK_MOUNTED_COMMAND = "findmnt --target \"%s\" --noheadings --output FSTYPE,SOURCE,TARGET | awk '{ printf(\"{\\\"type\\\": \\\"%%s\\\", \\\"source\\\": \\\"%%s\\\", \\\"target\\\": \\\"%%s\\\"}\", $1, $2, $3)}'";

    /**
     * df -B1 reports bytes; NR==2 skips the header line, and timeout stops the command after 60
     * seconds.
     */
    public static final String POSIX_GET_STORAGE_SIZES = "timeout 60 df -B1 %s | awk '\n" +
            "NR==2 {\n" +
            "    printf(\"{\\\"size\\\": %%s, \\\"used\\\": %%s}\", $2, $3)\n" +
            "}'\n";

    /**
     * du prints size then path, which awk swaps into name/size objects; the comma is printed
     * before every record after the first, giving a valid JSON array.
     */
    public static final String POSIX_GET_REPOSITORY_SIZES = "timeout 60 find \"%s\" -type d -name archive -o -name backup | xargs du -B1 -s | awk '\n" +
            "\tBEGIN {\n" +
            "\t\tprint \"[\"\n" +
            "\t}\n" +
            "\tNR > 1 {\n" +
            "\t    print \",\"\n" +
            "    }\n" +
            "\t{\n" +
            "\t\tprintf  \"{\\\"name\\\":\\\"%%s\\\",\\\"size\\\":\\\"%%s\\\"}\", $2, $1\n" +
            "\t}\n" +
            "\tEND {\n" +
            "\t\tprint \"\\n]\"\n" +
            "\t}'\n";

    /**
     * Keys are upper-cased file base names; if two resources share a base name, the one read later
     * replaces the earlier.
     */
    private static final Map<String, String> SCRIPT_MAP = new HashMap<>();

    static {
        final PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
        try {
            // For example a resource named copy_ddl.sql is stored under COPY_DDL, the value of
            // COPY_DDL_KEY.
            final Resource[] resources = resolver.getResources("commands/*");
            for (Resource resource : resources) {
                final String key = FilenameUtils.getBaseName(resource.getFilename()).toUpperCase();
                final String content = IOUtils.toString(resource.getInputStream(), StandardCharsets.UTF_8);
                log.info("Adding {} to agent commands", key);
                SCRIPT_MAP.put(key, content);
            }
        } catch (IOException e) {
            final String errorMessage = "Can't load required class resources";
            log.error(errorMessage, e);
            // Thrown from a static initializer, so the class fails to initialize and any later use
            // of AgentCommands fails too.
            throw new IllegalStateException(errorMessage + ": " + e.getMessage(), e);
        }
    }

    public static String getCommand(String key) {
        // Lookup is case-sensitive, so a lower-case key is rejected even when the matching script
        // is loaded.
        if (!SCRIPT_MAP.containsKey(key)) {
            log.error("Unknown script {}", key);
            throw new IllegalArgumentException("Unknown script " + key);
        }
        return SCRIPT_MAP.get(key);
    }

}
