/*
 * A template for logical backup executors. Subclasses supply the validation, the command building
 * and their command type, while execute fixes the order of these steps. The result it returns
 * combines the process result with the command text that was run.
 */
package io.arenadata.adbm.agent.gpbackup.executor;

import io.arenadata.adbm.agent.gpbackup.dto.GpbackupProcessContext;
import io.arenadata.adbm.agent.gpbackup.dto.GpbackupProcessResult;
import io.arenadata.adbm.agent.gpbackup.dto.LogicalBackupExecutorResponse;
import io.arenadata.adbm.agent.gpbackup.model.LogicalBackupCommandType;
import io.arenadata.adbm.agent.gpbackup.process.GpbackupProcessExecutor;

/**
 * Validates a request, builds its command and runs it to the end through the process executor.
 */
public abstract class AbstractLogicalBackupRequestExecutor<T> {

    private final GpbackupProcessExecutor processExecutor;

    public AbstractLogicalBackupRequestExecutor(GpbackupProcessExecutor processExecutor) {
        this.processExecutor = processExecutor;
    }

    protected abstract void validate(T request);

    protected abstract GpbackupProcessContext createCommand(T request);

    public abstract LogicalBackupCommandType getCommandType();

    public LogicalBackupExecutorResponse execute(T request) {
        // Validation comes first, so an invalid request throws before any command is built or any
        // process is started.
        validate(request);
        GpbackupProcessContext processContext = createCommand(request);
        // The command text is returned with the exit code and outputs, so callers can report
        // exactly what ran.
        GpbackupProcessResult processResult = processExecutor.execute(processContext);
        return new LogicalBackupExecutorResponse(processResult.getExitCode(), processResult.getOutMessage(),
                processResult.getErrMessage(), processContext.getCommand());
    }
}
