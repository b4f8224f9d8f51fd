package io.arenadata.adbm.agent.dto;

import lombok.Data;

/**
 * Bytes under one directory, as du prints them.
 */
@Data
public class FsSizeResult {
    private String name;
    private long size;
}
