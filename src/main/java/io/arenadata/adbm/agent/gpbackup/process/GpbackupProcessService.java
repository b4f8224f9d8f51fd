/*
 * Manages the OS processes of logical backup commands for the executor: it starts one, lists those
 * found again, tells when one has ended, reads its result and deletes its output files.
 */
package io.arenadata.adbm.agent.gpbackup.process;

import io.arenadata.adbm.agent.gpbackup.dto.GpbackupProcessContext;
import io.arenadata.adbm.agent.gpbackup.dto.GpbackupProcessResult;
import io.arenadata.adbm.agent.gpbackup.model.GpbackupProcess;

import java.io.IOException;
import java.util.Collection;

public interface GpbackupProcessService {

    GpbackupProcess start(GpbackupProcessContext processContext) throws IOException;

    Collection<GpbackupProcess> getAll();

    boolean isProcessFinished(GpbackupProcess process);

    GpbackupProcessResult getProcessResult(GpbackupProcess process);

    void removeProcessFiles(GpbackupProcess process);
}
