package io.arenadata.adbm.agent.pgbackrest.process.impl;

import io.arenadata.adbm.agent.gpbackup.dto.GpbackupProcessContext;
import io.arenadata.adbm.agent.gpbackup.dto.GpbackupProcessFileInfo;
import io.arenadata.adbm.agent.gpbackup.model.LogicalBackupCommandType;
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
 * Keeps the stdout and stderr of each logical backup process as
 * logical.&lt;command type&gt;.&lt;operationId&gt;.out / .err in one directory, so that the
 * operation and the command type can be read back from the names after a restart.
 */
@Slf4j
@Service
public class GpbackupProcessFileServiceImpl implements ProcessFileService {
    private static final String PREFIX = "logical.";
    private static final String OUT = ".out";
    private static final String ERR = ".err";

    private final Path directory;

    public GpbackupProcessFileServiceImpl(@Value("${gpbackup.processFilesDirectory}") String directory) {
        this.directory = Path.of(directory);
    }

    @Override
    public GpbackupProcessFileInfo create(GpbackupProcessContext processContext) throws IOException {
        Files.createDirectories(directory);
        String name = PREFIX + processContext.getCommandType() + "." + processContext.getOperationId();
        File outputFile = Files.writeString(directory.resolve(name + OUT), "").toFile();
        File errorFile = Files.writeString(directory.resolve(name + ERR), "").toFile();
        return new GpbackupProcessFileInfo(processContext.getOperationId(), processContext.getCommandType(),
                outputFile, errorFile);
    }

    @Override
    public Collection<GpbackupProcessFileInfo> findAllGpbackupProcessFiles() {
        if (!Files.isDirectory(directory)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(directory)) {
            return files.map(file -> file.getFileName().toString())
                    .filter(name -> name.startsWith(PREFIX) && name.endsWith(OUT))
                    .map(this::getFileInfo)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private GpbackupProcessFileInfo getFileInfo(String outputFileName) {
        String name = outputFileName.substring(0, outputFileName.length() - OUT.length());
        String typeAndOperation = name.substring(PREFIX.length());
        int dot = typeAndOperation.indexOf('.');
        if (dot < 0) {
            log.warn("Skipped process file with unknown name: {}", outputFileName);
            return null;
        }
        return new GpbackupProcessFileInfo(typeAndOperation.substring(dot + 1),
                LogicalBackupCommandType.valueOf(typeAndOperation.substring(0, dot)),
                directory.resolve(outputFileName).toFile(), directory.resolve(name + ERR).toFile());
    }

    @Override
    public String getFileData(File file) throws IOException {
        return Files.readString(file.toPath());
    }

    @Override
    public void removeFilesByNames(Collection<String> fileNames) {
        fileNames.forEach(name -> {
            try {
                Files.deleteIfExists(directory.resolve(name));
            } catch (IOException e) {
                log.error("Couldn't remove process file {}: {}", name, e.getMessage());
            }
        });
    }
}
