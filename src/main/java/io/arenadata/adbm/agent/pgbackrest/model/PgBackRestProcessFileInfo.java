/*
 * Process files with their operation, command type and stanza, as ProcessFileServiceImpl creates
 * them or reads them back; stanza is null for all-stanza commands.
 */
package io.arenadata.adbm.agent.pgbackrest.model;

import java.io.File;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@AllArgsConstructor
public class PgBackRestProcessFileInfo {
    private final String operationId;
    private final PgBackRestCommandType commandType;
    private final String stanza;
    private final File outputFile;
    private final File errorFile;
}
