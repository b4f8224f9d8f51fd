package io.arenadata.adbm.agent.pgbackrest.model;

import java.io.File;
import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A started pgbackrest command: its OS process (null when it is gone) and the files its stdout and
 * stderr go to. terminating is set by the thread that kills it; result, by the first caller that
 * reads the files once it has finished.
 */
@Getter
@ToString
@RequiredArgsConstructor
public class PgBackRestProcess {
    private final String operationId;
    private final PgBackRestCommandType commandType;
    private final String stanza;
    private final ProcessHandle process;
    private final File outputFile;
    private final File errorFile;
    @Setter
    private volatile boolean terminating;
    @Setter
    private volatile PgBackRestProcessResult result;

    public List<String> getFileNames() {
        return List.of(outputFile.getName(), errorFile.getName());
    }
}
