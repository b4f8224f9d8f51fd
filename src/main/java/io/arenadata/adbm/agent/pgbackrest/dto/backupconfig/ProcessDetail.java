package io.arenadata.adbm.agent.pgbackrest.dto.backupconfig;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

/**
 * A lock of a stanza in the info output: whether it is held, and for a running backup or restore
 * its total and completed size in bytes.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProcessDetail {
    private Boolean held;
    private long size;
    @JsonProperty("size-cplt")
    private long sizeCplt;
}
