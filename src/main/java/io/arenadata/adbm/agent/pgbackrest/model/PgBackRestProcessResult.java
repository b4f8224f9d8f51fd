/*
 * Exit code of a finished pgbackrest process, with the text of its stdout and stderr.
 */
package io.arenadata.adbm.agent.pgbackrest.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@AllArgsConstructor
public class PgBackRestProcessResult {
    private final int exitCode;
    private final String outMessage;
    private final String errMessage;
}
