package io.arenadata.adbm.agent.pgbackrest.dto.response;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * The exit code of a failed pgbackrest command and what it wrote to stderr.
 */
@Getter
@ToString
@EqualsAndHashCode
@AllArgsConstructor
public class PgBackRestError {
    private final int code;
    private final String message;
}
