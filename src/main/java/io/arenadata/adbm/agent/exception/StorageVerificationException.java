/*
 * An unchecked exception for a failed storage check. It carries the storage ID when one is given,
 * and -1 when the exception wraps an underlying cause instead.
 */
package io.arenadata.adbm.agent.exception;

import lombok.Getter;

@Getter
public class StorageVerificationException extends RuntimeException {
    private final int storageId;

    public StorageVerificationException(String message, int storageId) {
        super(message);
        this.storageId = storageId;
    }

    public StorageVerificationException(String message, Throwable cause) {
        super(message, cause);
        this.storageId = -1;
    }
}
