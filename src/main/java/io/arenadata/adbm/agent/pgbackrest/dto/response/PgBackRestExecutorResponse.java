/*
 * Raw outcome of one pgbackrest command run, built through the Lombok builder; unset builder
 * fields stay null (exitCode stays 0), and the class defines no equals.
 */
package io.arenadata.adbm.agent.pgbackrest.dto.response;

import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestExecutorStatus;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

@Getter
@Builder
@ToString
public class PgBackRestExecutorResponse {
    private final PgBackRestExecutorStatus status;
    private final int exitCode;
    private final String successMessage;
    private final String errorMessage;
    private final String command;
}
