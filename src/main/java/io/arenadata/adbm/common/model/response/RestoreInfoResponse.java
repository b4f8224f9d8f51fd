/*
 * Restore results a host reports: the host's name and one RestoreDetail for each stanza it
 * restored.
 */
package io.arenadata.adbm.common.model.response;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RestoreInfoResponse {
    private String hostName;
    private List<RestoreDetail> restoreDetails;
}
