/*
 * Creates, and later finds again, the stdout and stderr files of started processes in two
 * directories set from configuration properties. The create methods build a name from the process
 * context and write both files empty. The find methods list a directory, keep the .out names with
 * the right prefix and parse each one back into file info, deriving the .err path from the same
 * stem. The name format is the only link between the two sides, so create and parsing must change
 * together.
 */
package io.arenadata.adbm.agent.pgbackrest.process.impl;

import io.arenadata.adbm.agent.gpbackup.dto.GpbackupProcessContext;
import io.arenadata.adbm.agent.gpbackup.dto.GpbackupProcessFileInfo;
import io.arenadata.adbm.agent.gpbackup.model.LogicalBackupCommandType;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestCommandType;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcessContext;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcessFileInfo;
import io.arenadata.adbm.agent.pgbackrest.process.ProcessFileService;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Keeps the stdout and stderr of each pgbackrest process as
 * pgbackrest.&lt;command type&gt;.&lt;stanza&gt;.&lt;operationId&gt;.out / .err in one directory, so
 * that the operation, the command type and the stanza (empty for commands over all stanzas) can be
 * read back from the names after a restart; those of each logical backup process likewise as
 * logical.&lt;command type&gt;.&lt;operationId&gt;.out / .err in another.
 */
@Slf4j
@Service
public class ProcessFileServiceImpl implements ProcessFileService {
    private static final String PGBACKREST_PREFIX = "pgbackrest.";
    /**
     * removeFilesByNames uses this prefix to tell a logical backup file from a pgbackrest one, so
     * pgbackrest names must not start with it.
     */
    private static final String LOGICAL_PREFIX = "logical.";
    private static final String OUT = ".out";
    private static final String ERR = ".err";

    /**
     * The create methods make the directories on demand; a directory that does not exist yet reads
     * as holding no files.
     */
    private final Path pgbackrestDirectory;
    private final Path gpbackupDirectory;

    public ProcessFileServiceImpl(@Value("${pgbackrest.processFilesDirectory}") String pgbackrestDirectory,
                                  @Value("${gpbackup.processFilesDirectory}") String gpbackupDirectory) {
        this.pgbackrestDirectory = Path.of(pgbackrestDirectory);
        this.gpbackupDirectory = Path.of(gpbackupDirectory);
    }

    @Override
    public PgBackRestProcessFileInfo create(PgBackRestProcessContext processContext) throws IOException {
        Files.createDirectories(pgbackrestDirectory);
        // Uses the enum name so that valueOf can read it back during parsing.
        String name = PGBACKREST_PREFIX + processContext.getCommandType().name() + "."
                + Objects.toString(processContext.getStanza(), "") + "." + processContext.getOperationId();
        // writeString with no options creates the file or truncates an existing one, so a rerun
        // with the same type, stanza and operation id starts from empty files.
        File outputFile = Files.writeString(pgbackrestDirectory.resolve(name + OUT), "").toFile();
        File errorFile = Files.writeString(pgbackrestDirectory.resolve(name + ERR), "").toFile();
        return new PgBackRestProcessFileInfo(processContext.getOperationId(), processContext.getCommandType(),
                processContext.getStanza(), outputFile, errorFile);
    }

    @Override
    public Collection<PgBackRestProcessFileInfo> findAllPgbackrestProcessFiles() {
        if (!Files.isDirectory(pgbackrestDirectory)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(pgbackrestDirectory)) {
            // Only .out names drive discovery; the matching .err path is derived and not checked
            // for existence.
            return files.map(file -> file.getFileName().toString())
                    .filter(name -> name.startsWith(PGBACKREST_PREFIX) && name.endsWith(OUT))
                    .map(this::getPgbackrestFileInfo)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private PgBackRestProcessFileInfo getPgbackrestFileInfo(String outputFileName) {
        String name = outputFileName.substring(0, outputFileName.length() - OUT.length());
        // The limit of 3 keeps any further dots inside the operation id, so the command type and
        // stanza must contain no dot to round-trip; for example, <type>..op.1 splits into <type>,
        // an empty stanza and op.1.
        String[] parts = name.substring(PGBACKREST_PREFIX.length()).split("\\.", 3);
        // A name like pgbackrest.x.out yields a single part and is skipped with a warning.
        if (parts.length < 3) {
            log.warn("Skipped process file with unknown name: {}", outputFileName);
            return null;
        }
        // For an unknown type name, valueOf throws IllegalArgumentException, which is not caught
        // here and ends the whole listing; an empty stanza field becomes null again, matching
        // create.
        return new PgBackRestProcessFileInfo(parts[2], PgBackRestCommandType.valueOf(parts[0]),
                parts[1].isEmpty() ? null : parts[1],
                pgbackrestDirectory.resolve(outputFileName).toFile(), pgbackrestDirectory.resolve(name + ERR).toFile());
    }

    @Override
    public GpbackupProcessFileInfo create(GpbackupProcessContext processContext) throws IOException {
        Files.createDirectories(gpbackupDirectory);
        // The command type is joined by string concatenation, so its toString must read back
        // through valueOf during parsing.
        String name = LOGICAL_PREFIX + processContext.getCommandType() + "." + processContext.getOperationId();
        File outputFile = Files.writeString(gpbackupDirectory.resolve(name + OUT), "").toFile();
        File errorFile = Files.writeString(gpbackupDirectory.resolve(name + ERR), "").toFile();
        return new GpbackupProcessFileInfo(processContext.getOperationId(), processContext.getCommandType(),
                outputFile, errorFile);
    }

    @Override
    public Collection<GpbackupProcessFileInfo> findAllGpbackupProcessFiles() {
        if (!Files.isDirectory(gpbackupDirectory)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(gpbackupDirectory)) {
            return files.map(file -> file.getFileName().toString())
                    .filter(name -> name.startsWith(LOGICAL_PREFIX) && name.endsWith(OUT))
                    .map(this::getGpbackupFileInfo)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private GpbackupProcessFileInfo getGpbackupFileInfo(String outputFileName) {
        String name = outputFileName.substring(0, outputFileName.length() - OUT.length());
        String typeAndOperation = name.substring(LOGICAL_PREFIX.length());
        // The first dot splits the command type from the operation id, so the id may contain dots
        // but the type may not; for example, <type>.op.1 gives op.1.
        int dot = typeAndOperation.indexOf('.');
        // With no dot there is no operation id, so the file is skipped with a warning.
        if (dot < 0) {
            log.warn("Skipped process file with unknown name: {}", outputFileName);
            return null;
        }
        return new GpbackupProcessFileInfo(typeAndOperation.substring(dot + 1),
                LogicalBackupCommandType.valueOf(typeAndOperation.substring(0, dot)),
                gpbackupDirectory.resolve(outputFileName).toFile(), gpbackupDirectory.resolve(name + ERR).toFile());
    }

    @Override
    public String getFileData(File file) throws IOException {
        // Reads the whole file into memory as UTF-8; bytes that are not valid UTF-8 make
        // Files.readString throw.
        return Files.readString(file.toPath());
    }

    @Override
    public void removeFilesByNames(Collection<String> fileNames) {
        // Names are bare file names, resolved against the directory their prefix selects.
        fileNames.forEach(name -> {
            try {
                // deleteIfExists ignores files that are already gone; any other I/O failure is
                // logged and the loop goes on to the next name.
                Files.deleteIfExists((name.startsWith(LOGICAL_PREFIX) ? gpbackupDirectory : pgbackrestDirectory).resolve(name));
            } catch (IOException e) {
                log.error("Couldn't remove process file {}: {}", name, e.getMessage());
            }
        });
    }
}
