package io.arenadata.adbm.agent.pgbackrest.process;

import io.arenadata.adbm.agent.gpbackup.dto.GpbackupProcessContext;
import io.arenadata.adbm.agent.gpbackup.dto.GpbackupProcessFileInfo;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcessContext;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcessFileInfo;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

/**
 * The stdout and stderr files of the processes the agent starts, kept so that a process can be
 * found again after a restart.
 */
public interface ProcessFileService {

    PgBackRestProcessFileInfo create(PgBackRestProcessContext processContext) throws IOException;

    Collection<PgBackRestProcessFileInfo> findAllPgbackrestProcessFiles();

    GpbackupProcessFileInfo create(GpbackupProcessContext processContext) throws IOException;

    Collection<GpbackupProcessFileInfo> findAllGpbackupProcessFiles();

    String getFileData(File file) throws IOException;

    void removeFilesByNames(Collection<String> fileNames);
}
