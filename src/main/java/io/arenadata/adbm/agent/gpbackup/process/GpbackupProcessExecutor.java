/*
 * Declares the blocking call that runs one logical backup command and returns its finished result.
 */
package io.arenadata.adbm.agent.gpbackup.process;

import io.arenadata.adbm.agent.gpbackup.dto.GpbackupProcessContext;
import io.arenadata.adbm.agent.gpbackup.dto.GpbackupProcessResult;

public interface GpbackupProcessExecutor {

    GpbackupProcessResult execute(GpbackupProcessContext processContext);
}
