package io.arenadata.adbm.agent.dto;

import lombok.Data;

/**
 * The file system a path is on, as findmnt prints it: type, source device and mount point.
 */
@Data
public class FsCheckResult {
    private String type;
    private String source;
    private String target;
}
