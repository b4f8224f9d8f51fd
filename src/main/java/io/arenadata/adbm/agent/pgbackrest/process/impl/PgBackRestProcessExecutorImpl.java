/*
 * Runs pgbackrest commands so that concurrent requests for the same process key share a single OS
 * process and one result. At startup it registers the processes the service still knows about with
 * the provider; execute then either attaches to the process registered under the context's key or
 * starts a new one, polls until it ends, and reads the result. Every call, successful or not,
 * finally unregisters the process and deletes its output and error files.
 */
package io.arenadata.adbm.agent.pgbackrest.process.impl;

import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcess;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcessContext;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcessResult;
import io.arenadata.adbm.agent.pgbackrest.process.PgBackRestProcessExecutor;
import io.arenadata.adbm.agent.pgbackrest.process.PgBackRestProcessProvider;
import io.arenadata.adbm.agent.pgbackrest.process.PgBackRestProcessService;
import io.arenadata.adbm.agent.utils.ProcessUtil;

import java.util.Optional;

import javax.annotation.PostConstruct;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public class PgBackRestProcessExecutorImpl implements PgBackRestProcessExecutor {
    private final PgBackRestProcessProvider processProvider;
    private final PgBackRestProcessService processService;

    @PostConstruct
    public void init() {
        // Lets a later execute call for the same key attach to a process started before this bean
        // was created instead of launching a duplicate.
        processService.getAll().forEach(process -> {
            log.info("Found cached process for operation: {}, command type: {}, stanza: {}",
                    process.getOperationId(), process.getCommandType().getCommand(), process.getStanza());
            processProvider.add(process);
        });
    }

    @Override
    public PgBackRestProcessResult execute(PgBackRestProcessContext processContext) {
        log.debug("Process context: {}", processContext);
        PgBackRestProcess pgBackRestProcess = null;
        try {
            final String processKey = ProcessUtil.getProcessKey(processContext);
            final Optional<PgBackRestProcess> pgBackRestProcessOpt = processProvider.get(processKey);
            if (pgBackRestProcessOpt.isPresent()) {
                log.debug("Found pgBackRestProcess in cache map by key: {}", processKey);
                pgBackRestProcess = pgBackRestProcessOpt.get();
            } else {
                pgBackRestProcess = processService.start(processContext);
                log.debug("Pgbackrest process is started for command: {}; output file: {}, error file: {}",
                        getProcessCommand(processContext, pgBackRestProcess),
                        pgBackRestProcess.getOutputFile().getName(),
                        pgBackRestProcess.getErrorFile().getName());
                processProvider.add(pgBackRestProcess);
            }
            // Busy-polls every millisecond; an interrupt during the sleep lands in the catch block
            // and returns a failure result.
            while (!processService.isProcessFinished(pgBackRestProcess)) {
                Thread.sleep(1);
            }
            log.info("Pgbackrest process is finished (terminated: {}) for command: {}; output file: {}, error file: {}",
                    pgBackRestProcess.isTerminating(),
                    getProcessCommand(processContext, pgBackRestProcess),
                    pgBackRestProcess.getOutputFile().getName(),
                    pgBackRestProcess.getErrorFile().getName());

            // Callers that share the process share its result: the files are read once, before the
            // first of them to return deletes them.
            synchronized (pgBackRestProcess) {
                if (pgBackRestProcess.getResult() == null) {
                    pgBackRestProcess.setResult(processService.getProcessResult(pgBackRestProcess));
                }
                return pgBackRestProcess.getResult();
            }
        } catch (Exception e) {
            // Failures are reported as a result with exit code 1, empty output and the message as
            // error text, rather than rethrown.
            final String errorMessage = String.format(
                    "Failed to run pgbackrest command: [ %s ]: %s", processContext.getCommand(), e.getMessage());
            log.error(errorMessage, e);
            return new PgBackRestProcessResult(1, "", errorMessage);
        } finally {
            // Runs on every path, including when pgBackRestProcess is still null because key
            // lookup or start threw first.
            processProvider.remove(pgBackRestProcess);
            processService.removeProcessesFiles(pgBackRestProcess);
        }
    }

    private String getProcessCommand(PgBackRestProcessContext processContext, PgBackRestProcess pgBackRestProcess) {
        // With a live Process handle the OS-reported command line is logged, or "" if the OS does
        // not report it; otherwise the context's command string is used.
        return pgBackRestProcess.getProcess() != null ?
                pgBackRestProcess.getProcess().info().commandLine().orElse("") :
                processContext.getCommand();
    }
}
