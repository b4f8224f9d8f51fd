/*
 * Maps each pgbackrest operation the agent runs to the command word passed to the pgbackrest CLI,
 * and parses such a word back into a constant.
 */
package io.arenadata.adbm.agent.pgbackrest.model;

public enum PgBackRestCommandType {
    CREATE_STANZA("stanza-create"),
    CHECK_STANZA("check"),
    START_BACKUP("backup"),
    TERMINATE("stop"),
    RESUME_BACKUP("start"),
    GET_BACKUP_INFO("info"),
    CLEANUP_BACKUP("expire"),
    START_RESTORE("restore"),
    VERIFY_RESTORE_POINT("verify"),
    VERIFY_BACKUP("verify"),
    STANZA_DELETE("stanza-delete");

    private final String command;

    /**
     * Matching ignores case and returns the first constant in declaration order, so "verify"
     * always yields VERIFY_RESTORE_POINT and never VERIFY_BACKUP; a null or unknown value ends in
     * IllegalArgumentException.
     */
    public static PgBackRestCommandType fromValue(final String value) {
        for (final PgBackRestCommandType type : PgBackRestCommandType.values()) {
            if (type.getCommand().equalsIgnoreCase(value)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Cannot find corresponding pgbackrest command type for value: " + value);
    }

    PgBackRestCommandType(final String command) {
        this.command = command;
    }

    public String getCommand() {
        return command;
    }
}
