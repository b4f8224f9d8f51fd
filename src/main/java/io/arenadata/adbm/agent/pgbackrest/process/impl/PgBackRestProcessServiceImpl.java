/*
 * Runs pgbackrest commands through a login bash shell, with stdout and stderr redirected to
 * per-operation files supplied by ProcessFileService. Processes started earlier are found again by
 * matching OS process command lines against a regex built from stanza and command type. The
 * matches are arranged into a parent/child tree so the topmost handle can be chosen. Results are
 * read back from the output file, where the exit code follows a "pgBackRestCommandExitCode="
 * marker; reading polls until that marker or stderr text appears, or a configured timeout passes.
 * Killing sends SIGKILL to a handle and all its current descendants through BashCommandExecutor.
 */
package io.arenadata.adbm.agent.pgbackrest.process.impl;

import io.arenadata.adbm.agent.configuration.AppConfiguration;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcess;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcessContext;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcessFileInfo;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcessResult;
import io.arenadata.adbm.agent.pgbackrest.process.PgBackRestProcessService;
import io.arenadata.adbm.agent.pgbackrest.process.ProcessFileService;
import io.arenadata.adbm.agent.service.operation.impl.BashCommandExecutor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Data;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class PgBackRestProcessServiceImpl implements PgBackRestProcessService {
    /**
     * Sentinel ppid for processes whose parent handle is unavailable; no node is ever keyed by -1,
     * so getRootProcess treats such a node as a root.
     */
    private static final long ROOT_PROCESS_PARENT_PID = -1L;

    private final ProcessFileService processFileService;
    private final BashCommandExecutor bashCommandExecutor;
    /**
     * Seconds that getProcessResult keeps polling, counted from the start of each call.
     */
    private final Integer writingProcessOutputMaxTimeSec;

    public PgBackRestProcessServiceImpl(ProcessFileService processFileService,
                                        BashCommandExecutor bashCommandExecutor,
                                        @Value("${pgbackrest.writingProcessOutputFileMaxTimeSec}")
                                        final Integer writingProcessOutputMaxTimeSec) {
        this.processFileService = processFileService;
        this.bashCommandExecutor = bashCommandExecutor;
        this.writingProcessOutputMaxTimeSec = writingProcessOutputMaxTimeSec;
    }

    @Override
    @SneakyThrows
    public PgBackRestProcess start(PgBackRestProcessContext processContext) throws IOException {
        // The created files become the redirect targets, so the output and error paths are fixed
        // before the process exists.
        PgBackRestProcessFileInfo processFileInfo = processFileService.create(processContext);
        long pid = startProcess(processContext.getCommand(), processFileInfo.getOutputFile(), processFileInfo.getErrorFile());
        // ProcessHandle.of is empty if the pid has already exited, giving a null handle that
        // isProcessFinished reports as finished.
        return createPgBackRestProcess(processFileInfo, ProcessHandle.of(pid).orElse(null));
    }

    private long startProcess(String command, File outputFile, File errFile) throws IOException {
        // "-l" starts a login shell so profile settings apply, and "-c" runs the whole command
        // string; stderr is kept separate because getProcessResult uses the error file's length as
        // a stop signal.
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
    public Collection<PgBackRestProcess> getAll() {
        // Each file record becomes a PgBackRestProcess, with a null handle when no live OS process
        // matches it.
        return processFileService.findAllPgbackrestProcessFiles().stream()
                .map(this::getPgBackRestProcess)
                .collect(Collectors.toList());
    }

    private PgBackRestProcess getPgBackRestProcess(PgBackRestProcessFileInfo processFileInfo) {
        String processPattern = getProcessCommandPattern(processFileInfo.getStanza(), processFileInfo.getCommandType().getCommand());
        // Processes whose command line is unavailable to the JVM yield an empty Optional and are
        // dropped by orElse(false); String.matches needs the whole command line to match.
        final Set<ProcessHandle> osProcesses = ProcessHandle.allProcesses().filter(ph ->
                ph.info().commandLine().map(cl -> cl.matches(processPattern)).orElse(false))
                .peek(process -> {
                    final long parentPid = getParentPid(process);
                    final String commandLine = getCommandLine(process);
                    log.debug("Found process with pid: {}, ppid: {}, commandLine: '{}', by pattern: '{}'",
                            process.pid(), parentPid, commandLine, processPattern);
                }).collect(Collectors.toSet());
        // A shell and the pgbackrest it launched can both match, so the set is reduced to the
        // single topmost process.
        return createPgBackRestProcess(processFileInfo, getRootProcess(osProcesses));
    }

    private Long getParentPid(ProcessHandle process) {
        return process.parent().map(ProcessHandle::pid).orElse(ROOT_PROCESS_PARENT_PID);
    }

    private String getCommandLine(ProcessHandle process) {
        return process.info().commandLine().orElse("");
    }

    private PgBackRestProcess createPgBackRestProcess(PgBackRestProcessFileInfo processFileInfo, ProcessHandle osProcess) {
        return Optional.ofNullable(osProcess)
                .map(process -> new PgBackRestProcess(
                        processFileInfo.getOperationId(),
                        processFileInfo.getCommandType(),
                        processFileInfo.getStanza(),
                        process,
                        processFileInfo.getOutputFile(),
                        processFileInfo.getErrorFile()))
                .orElse(new PgBackRestProcess(
                        processFileInfo.getOperationId(),
                        processFileInfo.getCommandType(),
                        processFileInfo.getStanza(),
                        null,
                        processFileInfo.getOutputFile(),
                        processFileInfo.getErrorFile()));
    }

    /**
     * Builds one Node per matched pid and links children to parents within the set. The root is
     * the first node whose ppid is not in the map. Example: bash pid 100 (ppid 1) and pgbackrest
     * pid 101 (ppid 100) both match; 101's parent is present, 1 is not, so 100 is returned.
     * HashMap order decides which root wins when several unrelated trees match.
     */
    private ProcessHandle getRootProcess(Set<ProcessHandle> osProcesses) {
        if (osProcesses.isEmpty()) {
            return null;
        }

        List<Node> nodes = osProcesses.stream()
                .map(process -> new Node(process.pid(), getParentPid(process)))
                .collect(Collectors.toList());

        final Map<Long, Node> nodesByPid = new HashMap<>();
        for (Node current : nodes) {
            nodesByPid.put(current.getPid(), current);
        }

        for (Node current : nodes) {
            long parentPid = current.getPpid();
            if (nodesByPid.containsKey(parentPid)) {
                Node parent = nodesByPid.get(parentPid);
                if (parent != null) {
                    parent.getChildren().add(current);
                    nodesByPid.put(parentPid, parent);
                    nodesByPid.put(current.getPid(), current);
                }
            }
        }

        Node root = null;
        for (Node node : nodesByPid.values()) {
            if (!nodesByPid.containsKey(node.getPpid())) {
                root = node;
                break;
            }
        }

        // With a non-empty set and no node whose parent lies outside it, no root is found and
        // IllegalStateException is thrown.
        return Optional.ofNullable(root)
                .flatMap(rootNode -> osProcesses.stream()
                        .filter(process -> process.pid() == rootNode.getPid())
                        .findAny())
                .orElseThrow(() -> new IllegalStateException("Couldn't determine root pgbackrest process"));
    }

    /**
     * The negative lookahead rejects command lines where "pgbackrest" is followed later by
     * "--process=N", so per-process worker command lines are skipped. The rest requires the stanza
     * option followed by whitespace (when a stanza is given), then the command type name, then the
     * exit code marker text somewhere after it.
     */
    private String getProcessCommandPattern(String stanza, String commandTypeName) {
        String processPattern;
        if (stanza != null) {
            processPattern = String.format(
                    "^(?!.*pgbackrest\\s.*(--process=\\d+)).*--stanza=%s\\s.*%s.+pgBackRestCommandExitCode=.+$",
                    stanza, commandTypeName);
        } else {
            processPattern = String.format(
                    "^(?!.*pgbackrest\\s.*(--process=\\d+)).*%s.+pgBackRestCommandExitCode=.+$",
                    commandTypeName);
        }
        log.debug("Process pattern for searching: {}", processPattern);
        return processPattern;
    }

    @Override
    public boolean isProcessFinished(PgBackRestProcess pgBackRestProcess) {
        // A null handle means no process was found at start or rediscovery, and it is treated as
        // done.
        if (pgBackRestProcess.getProcess() == null) {
            return true;
        }
        return !pgBackRestProcess.getProcess().isAlive();
    }

    @Override
    @SneakyThrows
    public PgBackRestProcessResult getProcessResult(PgBackRestProcess process) {
        Instant startTime = Instant.now(AppConfiguration.SYSTEM_CLOCK);
        // A terminating process is waited on only until the flag clears or the timeout passes. The
        // result then always has exit code 1 and a fixed error message instead of the stderr
        // contents.
        if (process.isTerminating()) {
            // wait 1ms if process is terminating
            while (process.isTerminating() && !isWaitingTimeoutExceed(startTime)) {
                Thread.sleep(1);
            }
            return new PgBackRestProcessResult(1, processFileService.getFileData(process.getOutputFile()), "Pgbackrest process is terminated");
        }

        // Stops on the first of: marker present in the output, any bytes in the error file, or
        // timeout. Each pass rereads the whole output file.
        while (!isExitCodeWritten(process) && process.getErrorFile().length() == 0 && !isWaitingTimeoutExceed(startTime)) {
            Thread.sleep(1);
        }

        final String outputResult = processFileService.getFileData(process.getOutputFile());
        final String errorResult = processFileService.getFileData(process.getErrorFile());
        // Parsing runs even after a timeout, so a missing marker results in exit code 1 rather
        // than an exception.
        int exitCode = getExitCode(outputResult);
        log.trace("Got exit code for operation: {}, command: {}, stanza: {}, = {}; Error result: {}",
                process.getOperationId(), process.getCommandType().getCommand(), process.getStanza(), exitCode, errorResult);
        return new PgBackRestProcessResult(exitCode, outputResult, errorResult);
    }

    @SneakyThrows
    private boolean isExitCodeWritten(PgBackRestProcess process) {
        if (process.getOutputFile().length() != 0) {
            // Lines are scanned from the end because the marker is expected near the end of the
            // output.
            List<String> lines = Files.readAllLines(process.getOutputFile().toPath());
            for (int i = lines.size() - 1; i >= 0; i--) {
                if (lines.get(i).contains("pgBackRestCommandExitCode=")) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isWaitingTimeoutExceed(Instant startTime) {
        long currentTimeMs = Instant.now(AppConfiguration.SYSTEM_CLOCK).toEpochMilli();
        // Exceeded only when strictly past start plus the timeout; the error is logged on the
        // check that ends the wait.
        long startTimePlusTimeout = startTime.plusSeconds(writingProcessOutputMaxTimeSec).toEpochMilli();
        boolean isExceed = currentTimeMs > startTimePlusTimeout;
        if (isExceed) {
            log.error("Exceeded waiting pgbackrest process output writing timeout");
        }
        return isExceed;
    }

    private int getExitCode(String outputResult) {
        if (StringUtils.isNotEmpty(outputResult)) {
            int exitCodeIndex = outputResult.indexOf("pgBackRestCommandExitCode=");
            if (exitCodeIndex >= 0) {
                // The code text runs from just after the first marker to the last line separator,
                // so "...\npgBackRestCommandExitCode=38\n" gives "38". If nothing follows the
                // marker's line ending, the end index falls before the start and substring throws;
                // non-numeric text makes parseInt throw.
                String exitCode = outputResult.substring(exitCodeIndex + "pgBackRestCommandExitCode=".length(), outputResult.lastIndexOf(System.lineSeparator()));
                log.trace("PgBackRest exit code: {}", exitCode);
                return Integer.parseInt(exitCode);
            } else {
                log.error("Couldn't extract exitCodeIndex from output: {}", outputResult);
                return 1;
            }
        } else {
            log.error("Couldn't extract exitCode from output due to empty output");
            return 1;
        }
    }

    @Override
    public void removeProcessesFiles(PgBackRestProcess process) {
        // A null process is ignored, so callers can pass a lookup result directly.
        if (process != null) {
            processFileService.removeFilesByNames(process.getFileNames());
        }
    }

    @Override
    public String killProcess(PgBackRestProcess process) throws Exception {
        // Sends SIGKILL to the root pid and to its descendants: the shell runs pgbackrest as a
        // child, which would otherwise keep running. Returns null when there is no handle, so
        // nothing is killed.
        if (process.getProcess() != null) {
            final long pid = process.getProcess().pid();
            final String command = getCommandLine(process.getProcess());
            // Descendants are read at call time, with the root listed first, for example "kill -9
            // 100 101".
            final String killCommand = "kill -9 " + Stream.concat(Stream.of(process.getProcess()),
                            process.getProcess().descendants())
                    .map(processHandle -> String.valueOf(processHandle.pid()))
                    .collect(Collectors.joining(" "));
            bashCommandExecutor.run(killCommand);
            log.debug("Process killed successfully, pid: {}, command type: {}, command line: '{}'",
                    pid, process.getCommandType().getCommand(), command);
            // The executed kill command is returned to the caller.
            return killCommand;
        }
        return null;
    }

    /**
     * Tree node used only by getRootProcess; the final pid and ppid form the generated
     * constructor's arguments, while children starts empty.
     */
    @Data
    private static class Node {
        private final long pid;
        private final long ppid;
        private List<Node> children = new ArrayList<>();
    }
}
