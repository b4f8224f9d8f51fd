/*
 * An unchecked exception that carries a numeric code next to its message, read through getCode.
 */
package io.arenadata.adbm.agent.exception;

import lombok.Getter;

@Getter
public class CommandExecutorException extends RuntimeException {
    private final int code;

    public CommandExecutorException(int code, String message) {
        super(message);
        this.code = code;
    }
}
