/*
 * Runs a logical backup command synchronously and returns its result, blocking the calling thread
 * until the process ends. At Spring init a concurrent map is filled with the processes the process
 * service finds again, and each execute call looks there before starting a new one. Whatever the
 * outcome, the map entry and the process files are dropped when execute returns.
 */
package io.arenadata.adbm.agent.gpbackup.process.impl;

import io.arenadata.adbm.agent.gpbackup.dto.GpbackupProcessContext;
import io.arenadata.adbm.agent.gpbackup.dto.GpbackupProcessResult;
import io.arenadata.adbm.agent.gpbackup.model.GpbackupProcess;
import io.arenadata.adbm.agent.gpbackup.model.LogicalBackupCommandType;
import io.arenadata.adbm.agent.gpbackup.process.GpbackupProcessExecutor;
import io.arenadata.adbm.agent.gpbackup.process.GpbackupProcessService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

/**
 * Runs a logical backup command to its end. Processes found again at startup are kept by
 * operation and command type, so a replayed request waits on its running process instead of
 * starting a second one.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class GpbackupProcessExecutorImpl implements GpbackupProcessExecutor {
    private final GpbackupProcessService processService;
    /**
     * Keyed by getProcessKey, so one operation can hold one process per command type.
     */
    private final Map<String, GpbackupProcess> processes = new ConcurrentHashMap<>();

    @PostConstruct
    public void init() {
        processService.getAll().forEach(process -> {
            log.info("Found cached process for operation: {}, command type: {}",
                    process.getOperationId(), process.getCommandType().getCommand());
            processes.put(getProcessKey(process.getOperationId(), process.getCommandType()), process);
        });
    }

    @Override
    public GpbackupProcessResult execute(GpbackupProcessContext processContext) {
        log.debug("Process context: {}", processContext);
        final String processKey = getProcessKey(processContext.getOperationId(), processContext.getCommandType());
        GpbackupProcess process = null;
        try {
            process = processes.get(processKey);
            if (process == null) {
                process = processService.start(processContext);
                processes.put(processKey, process);
            }
            // Polls every millisecond; an interrupt makes sleep throw InterruptedException, which
            // the catch below turns into a failed result.
            while (!processService.isProcessFinished(process)) {
                Thread.sleep(1);
            }
            log.info("{} process is finished for command: {}; output file: {}, error file: {}",
                    processContext.getCommandType().getCommand(), processContext.getCommand(),
                    process.getOutputFile().getName(), process.getErrorFile().getName());
            return processService.getProcessResult(process);
        } catch (Exception e) {
            final String errorMessage = String.format("Failed to run %s command: [ %s ]: %s",
                    processContext.getCommandType().getCommand(), processContext.getCommand(), e.getMessage());
            log.error(errorMessage, e);
            return new GpbackupProcessResult(1, "", errorMessage);
        } finally {
            processes.remove(processKey);
            processService.removeProcessFiles(process);
        }
    }

    private String getProcessKey(String operationId, LogicalBackupCommandType commandType) {
        // Enum toString gives the constant name, so operation "op1" with GPBACKUP gives the key
        // "op1:GPBACKUP".
        return operationId + ":" + commandType;
    }
}
