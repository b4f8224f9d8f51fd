/*
 * Jackson fills this class and its nested types from the info output. The output holds a status
 * with code, message and backup/restore locks, plus a list of backups. Each backup carries a
 * label, type, prior and referenced labels, an error flag, timestamp, archive and LSN ranges, and
 * sizes. Every level ignores keys it does not declare.
 */
package io.arenadata.adbm.agent.pgbackrest.dto.backupconfig;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.With;

import java.util.List;

/**
 * One stanza of the pgbackrest info JSON output. backupConfigId and repoHash are not in the
 * output: the agent adds them.
 */
@Data
@With
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class BackupInfo {
    private String name;
    private Status status;
    private List<Backup> backup;
    private int backupConfigId;
    private String repoHash;

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Status {
        private int code;
        private String message;
        private Lock lock;
    }

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Lock {
        private ProcessDetail backup;
        private ProcessDetail restore;
    }

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Backup {
        private String label;
        private String type;
        private String prior;
        private List<String> reference;
        /**
         * Boxed, so it is null rather than false when the key is absent.
         */
        private Boolean error;
        private Range timestamp;
        private Range archive;
        private Range lsn;
        private Size info;
    }

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Range {
        private String start;
        private String stop;
    }

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Size {
        private long size;
        private long delta;
        private Size repository;
    }
}
