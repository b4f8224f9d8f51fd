package io.arenadata.adbm.agent.dto;

import lombok.Data;

/**
 * Total and used bytes of the file system a path is on, as df prints them.
 */
@Data
public class FsStorageSizeResult {
    private long size;
    private long used;
}
