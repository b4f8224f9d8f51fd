/*
 * Runs logical backup commands in login bash shells, with stdout and stderr sent to files made for
 * each operation, and finds those commands again later by matching OS command lines. start has
 * ProcessFileService create the files, launches bash and wraps the live handle in a
 * GpbackupProcess. getAll rebuilds processes from the stored file info by scanning every OS
 * process. getProcessResult waits for the exit-code marker, output on stderr or the configured
 * timeout, then reads the exit code from the output text. removeProcessFiles deletes the files
 * once the caller is done with them.
 */
package io.arenadata.adbm.agent.gpbackup.process.impl;

import io.arenadata.adbm.agent.configuration.AppConfiguration;
import io.arenadata.adbm.agent.gpbackup.dto.GpbackupProcessContext;
import io.arenadata.adbm.agent.gpbackup.dto.GpbackupProcessFileInfo;
import io.arenadata.adbm.agent.gpbackup.dto.GpbackupProcessResult;
import io.arenadata.adbm.agent.gpbackup.model.GpbackupProcess;
import io.arenadata.adbm.agent.gpbackup.model.LogicalBackupCommandType;
import io.arenadata.adbm.agent.gpbackup.process.GpbackupProcessService;
import io.arenadata.adbm.agent.pgbackrest.process.ProcessFileService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class GpbackupProcessServiceImpl implements GpbackupProcessService {
    private static final Logger log = LoggerFactory.getLogger(GpbackupProcessServiceImpl.class);
    /**
     * Logged as the parent pid when a process handle has no parent.
     */
    private static final long ROOT_PROCESS_PARENT_PID = -1L;

    private final ProcessFileService processFileService;
    /**
     * Upper bound in seconds for the wait loop in getProcessResult; a null value fails when it is
     * unboxed in isWaitingTimeoutExceed.
     */
    private final Integer writingProcessOutputMaxTimeSec;

    public GpbackupProcessServiceImpl(ProcessFileService processFileService,
                                      @Value("${gpbackup.writingProcessOutputFileMaxTimeSec}")
                                      final Integer writingProcessOutputMaxTimeSec) {
        this.processFileService = processFileService;
        this.writingProcessOutputMaxTimeSec = writingProcessOutputMaxTimeSec;
    }

    @Override
    public GpbackupProcess start(GpbackupProcessContext processContext) throws IOException {
        GpbackupProcessFileInfo processFileInfo = processFileService.create(processContext);

        long pid = startProcess(processContext.getCommand(),
                processFileInfo.getOutputFile(),
                processFileInfo.getErrorFile());

        // ProcessHandle.of is empty if the pid no longer names a live process; the GpbackupProcess
        // then holds a null handle, which isProcessFinished reports as finished.
        return createProcess(processFileInfo, ProcessHandle.of(pid).orElse(null));
    }

    private long startProcess(String command, File outputFile, File errFile) throws IOException {
        // The -l flag makes bash a login shell, so profile settings apply to the command;
        // Redirect.to truncates both files, and stderr stays separate so an empty error file can
        // be detected.
        Process process = new ProcessBuilder()
                .redirectErrorStream(false)
                .command("/bin/bash", "-l", "-c", command)
                .redirectOutput(ProcessBuilder.Redirect.to(outputFile))
                .redirectError(ProcessBuilder.Redirect.to(errFile))
                .start();
        long pid = process.pid();
        log.debug("Found pid process: {} for command: {}", pid, command);
        return pid;
    }

    @Override
    public Collection<GpbackupProcess> getAll() {
        return processFileService.findAllGpbackupProcessFiles()
                .stream()
                .map(this::getProcess)
                .collect(Collectors.toList());
    }

    /**
     * Takes the first OS process whose full command line matches the pattern for the command type,
     * or a null handle if none does. Matching uses only the command type, not the operation id, so
     * any running process of that type is taken for this operation.
     */
    private GpbackupProcess getProcess(GpbackupProcessFileInfo processFileInfo) {
        final String processPattern = getProcessCommandPattern(processFileInfo.getCommandType());

        log.debug("Process pattern for searching: {}", processPattern);

        return ProcessHandle.allProcesses()
                .filter(process -> process.info().commandLine()
                        .map(commandLine -> commandLine.matches(processPattern))
                        .orElse(false))
                .peek(process -> {
                    long parentPid = getParentPid(process);
                    String commandLine = getCommandLine(process);

                    log.debug("Found process with pid: {}, ppid: {}, commandLine: '{}', by pattern: '{}'",
                            process.pid(),
                            parentPid,
                            commandLine,
                            processPattern);

                })
                .findFirst()
                .map(process -> new GpbackupProcess(
                        processFileInfo.getOperationId(),
                        processFileInfo.getCommandType(),
                        process, processFileInfo.getOutputFile(), processFileInfo.getErrorFile()))
                .orElse(new GpbackupProcess(processFileInfo.getOperationId(), processFileInfo.getCommandType(), null, processFileInfo.getOutputFile(), processFileInfo.getErrorFile()));
    }

    /**
     * Returns -1 when the process has no parent handle, for example after its parent has exited.
     */
    private Long getParentPid(ProcessHandle process) {
        return process.parent()
                .map(ProcessHandle::pid)
                .orElse(ROOT_PROCESS_PARENT_PID);
    }

    private String getCommandLine(ProcessHandle process) {
        return process.info().commandLine().orElse("");
    }

    /**
     * A null handle gives the same GpbackupProcess with no OS process attached.
     */
    private GpbackupProcess createProcess(GpbackupProcessFileInfo processFileInfo, ProcessHandle osProcess) {
        return Optional.ofNullable(osProcess)
                .map(process -> new GpbackupProcess(
                        processFileInfo.getOperationId(),
                        processFileInfo.getCommandType(),
                        process, processFileInfo.getOutputFile(), processFileInfo.getErrorFile()))
                .orElse(new GpbackupProcess(processFileInfo.getOperationId(), processFileInfo.getCommandType(), null, processFileInfo.getOutputFile(), processFileInfo.getErrorFile()));
    }

    /**
     * Pattern.quote wraps the command text in \Q...\E, so characters such as dots or brackets in
     * it match literally; for a command text X the result is
     * ^.*\QX\E.+logicalBackupCommandExitCode=.+$.
     */
    private String getProcessCommandPattern(LogicalBackupCommandType commandType) {
        // matches() needs the whole command line to match. The process is "/bin/bash -l -c <command>",
        // so the command text may stand anywhere before the exit-code marker.
        return String.format("^.*%s.+logicalBackupCommandExitCode=.+$", Pattern.quote(commandType.getCommand()));
    }

    @Override
    public boolean isProcessFinished(GpbackupProcess process) {
        // A null handle means no matching live process was found, so there is nothing to wait for.
        if (process.getProcess() == null) {
            return true;
        }

        return !process.getProcess().isAlive();
    }

    @Override
    @SneakyThrows
    public GpbackupProcessResult getProcessResult(GpbackupProcess process) {
        // Uses the shared SYSTEM_CLOCK, the same clock that isWaitingTimeoutExceed reads, so the
        // start time and the checks are compared on one time base.
        Instant startTime = Instant.now(AppConfiguration.SYSTEM_CLOCK);
        // wait until the exit code marker or an error is written, or the timeout passes
        while(!isExitCodeWritten(process) && process.getErrorFile().length() == 0 && !isWaitingTimeoutExceed(startTime)) {
            // Polls every millisecond, and each pass rereads the whole output file through
            // isExitCodeWritten.
            Thread.sleep(1L);
        }
        String outputResult = processFileService.getFileData(process.getOutputFile());
        String errorResult = processFileService.getFileData(process.getErrorFile());

        // Parsed from the output file only; the shell must print the marker line for a real code
        // to be found.
        int exitCode = getExitCode(outputResult);

        log.trace("Got exit code {} for operation: {}, command: {}; Error result: {}",
                exitCode,
                process.getOperationId(),
                process.getCommandType().getCommand(),
                errorResult);

        // When the exit code is nonzero and stderr is empty, the output text becomes the error
        // text, so the caller still gets a message; this also covers the code 1 given for a
        // missing marker.
        if (exitCode != 0 && StringUtils.isEmpty(errorResult)) {
            errorResult = outputResult;
        }

        return new GpbackupProcessResult(exitCode, outputResult, errorResult);
    }

    @SneakyThrows
    private boolean isExitCodeWritten(GpbackupProcess process) {
        if (process.getOutputFile().length() != 0) {
            List<String> lines = Files.readAllLines(process.getOutputFile().toPath());
            // Scans from the last line backwards, since the marker is expected near the end of the
            // output.
            for (int i = lines.size() - 1; i >= 0; i--) {
                if (lines.get(i).contains("logicalBackupCommandExitCode=")) {
                    return true;
                }
            }
        }

        return false;
    }

    private boolean isWaitingTimeoutExceed(Instant startTime) {
        long currentTimeMs = Instant.now(AppConfiguration.SYSTEM_CLOCK).toEpochMilli();
        long startTimePlusTimeout = startTime.plusSeconds(writingProcessOutputMaxTimeSec).toEpochMilli();
        // The comparison is strict: with a 10 s timeout and a start at 1000 ms, it first passes at
        // 11001 ms.
        boolean isExceed = currentTimeMs > startTimePlusTimeout;
        if (isExceed) {
            log.error("Exceeded waiting gpbackup process output writing timeout");
        }
        return isExceed;
    }

    private int getExitCode(String outputResult) {
        if (StringUtils.isNotEmpty(outputResult)) {
            int exitCodeIndex = outputResult.indexOf("logicalBackupCommandExitCode=");
            if (exitCodeIndex >= 0) {
                // Takes the text between the marker and the last line separator; for output ending
                // "logicalBackupCommandExitCode=3\n" with \n as separator this gives "3". Text
                // that is not a number makes parseInt throw NumberFormatException.
                String exitCode = outputResult.substring(
                        exitCodeIndex + "logicalBackupCommandExitCode=".length(),
                        outputResult.lastIndexOf(System.lineSeparator())
                );

                log.trace("Exit code: {}", exitCode);

                return Integer.parseInt(exitCode);
            } else {
                log.error("Couldn't extract exitCodeIndex from output: {}", outputResult);
                // A missing marker and empty output (below) both count as exit code 1.
                return 1;
            }
        } else {
            log.error("Couldn't extract exitCode from output due to empty output");
            return 1;
        }
    }

    @Override
    public void removeProcessFiles(GpbackupProcess process) {
        // A null process is ignored, so no files are removed for it.
        if (process != null) {
            processFileService.removeFilesByNames(process.getFileNames());
        }
    }
}
