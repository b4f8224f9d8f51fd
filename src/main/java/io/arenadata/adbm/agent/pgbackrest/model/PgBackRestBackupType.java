package io.arenadata.adbm.agent.pgbackrest.model;

/**
 * The backup types of pgbackrest, with the value of its --type option.
 */
public enum PgBackRestBackupType {
    FULL("full"),
    INCREMENTAL("incr"),
    DIFFERENTIAL("diff");

    private final String type;

    PgBackRestBackupType(String type) {
        this.type = type;
    }

    /**
     * The match on the --type value ignores case, so the request's FULL, INCR and DIFF map here.
     */
    public static PgBackRestBackupType fromValue(String value) {
        for (PgBackRestBackupType backupType : values()) {
            if (backupType.getType().equalsIgnoreCase(value)) {
                return backupType;
            }
        }
        throw new IllegalArgumentException("Cannot find corresponding pgbackrest backup type for value: " + value);
    }

    public String getType() {
        return type;
    }
}
