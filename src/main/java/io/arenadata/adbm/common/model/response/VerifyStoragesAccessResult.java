/*
 * Outcome of the write check on one storage: its id, whether it passed, and a message.
 */
package io.arenadata.adbm.common.model.response;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class VerifyStoragesAccessResult {
    private int storageId;
    private boolean success;
    private String message;
}
