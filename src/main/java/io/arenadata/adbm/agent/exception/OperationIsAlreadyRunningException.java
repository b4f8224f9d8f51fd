/*
 * An unchecked exception whose message names the operation, its ID and the stanzas it is already
 * running for, built from the three constructor arguments.
 */
package io.arenadata.adbm.agent.exception;

import java.util.Set;

public class OperationIsAlreadyRunningException extends RuntimeException {

    public OperationIsAlreadyRunningException(String operationId, String operation, Set<String> stanzaNames) {
        super(String.format("Operation %s with operationId %s is already running for stanzas %s",
                operation, operationId, stanzaNames));
    }
}
