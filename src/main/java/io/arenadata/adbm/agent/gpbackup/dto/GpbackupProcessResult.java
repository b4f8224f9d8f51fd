/*
 * Exit code and captured standard output and error text of one run.
 */
package io.arenadata.adbm.agent.gpbackup.dto;

import lombok.Data;

@Data
public class GpbackupProcessResult {
    private final int exitCode;
    private final String outMessage;
    private final String errMessage;
}
