package io.arenadata.adbm.common.model.response;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The restore of one stanza: message is what pgbackrest restore wrote, restoreFinish the epoch
 * milliseconds when it ended.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RestoreDetail {
    private String stanza;
    private int segmentId;
    private boolean isMirror;
    private String message;
    private long restoreFinish;
}
