/*
 * Immutable pair of a file path and its headers, created through a Lombok builder.
 */
package io.arenadata.adbm.agent.dto;

import ADBM.common.Headers;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
public class FileInfo {
    private final String filePath;
    private final Headers headers;
}
