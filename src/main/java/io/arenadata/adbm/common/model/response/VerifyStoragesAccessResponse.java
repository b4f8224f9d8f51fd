package io.arenadata.adbm.common.model.response;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * JSON body of a storage write check: one result per storage of the request.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class VerifyStoragesAccessResponse {
    private List<VerifyStoragesAccessResult> results;
}
