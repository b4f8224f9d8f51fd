package io.arenadata.adbm.agent.gpbackup.dto;

import lombok.Data;

/**
 * What a logical backup executor ran and what came of it.
 */
@Data
public class LogicalBackupExecutorResponse {
    private final int exitCode;
    private final String outMessage;
    private final String errMessage;
    private final String command;
}
