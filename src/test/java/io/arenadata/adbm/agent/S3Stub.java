package io.arenadata.adbm.agent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

/**
 * What the S3 server stand-in (stubs/s3/start.sh, started by .ci/test) wrote into its s3.env:
 * endpoint, bucket, credentials and its CA file.
 */
public final class S3Stub {

    private S3Stub() {
    }

    @SneakyThrows
    public static Map<String, String> env() {
        Path file = Path.of(System.getenv().getOrDefault("S3_STUB_RUN_DIR", "stubs/s3/run"), "s3.env");
        return Files.readAllLines(file).stream()
                .filter(line -> line.contains("="))
                .collect(Collectors.toMap(line -> line.substring(0, line.indexOf('=')),
                        line -> line.substring(line.indexOf('=') + 1)));
    }
}
