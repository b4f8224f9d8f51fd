/*
 * Sends one WRITE verification request that lists five storages and checks that the agent reports
 * a separate result for each one, matched by storageId in the "results" array of the JSON body.
 * Three storages are S3 storages aimed at the S3 stub and two are POSIX storages. The stub's CA
 * certificate is copied under a random name into the directory that S3SslCertificateProperties
 * names, and the S3 storages refer to it by that file name only. s3Storage starts from the stub's
 * working settings and applies per-storage overrides, and storage turns any parameter map into the
 * request message.
 */
package io.arenadata.adbm.agent.handlers.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ADBM.agent.BackupRepositoryStorage;
import ADBM.agent.BackupRepositoryStorageConfigParam;
import ADBM.agent.BackupStorageType;
import ADBM.agent.VerifyStorageRequest;
import ADBM.common.AdbmGrpcResponse;

import io.arenadata.adbm.agent.AgentTestBase;
import io.arenadata.adbm.agent.S3Stub;
import io.arenadata.adbm.agent.configuration.properties.S3SslCertificateProperties;
import io.vertx.core.json.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class VerifyStorageAccessTest extends AgentTestBase {
    /**
     * The S3_STUB_* values read below, including the path of the stub's CA file, come from this
     * map.
     */
    private final Map<String, String> s3 = S3Stub.env();

    @Autowired
    private S3SslCertificateProperties properties;

    @Test
    void eachStorageGetsItsOwnResult() throws Exception {
        // The random name keeps this copy apart from any other file in the shared certificate
        // directory.
        String caFile = "verify-" + UUID.randomUUID() + ".pem";
        Path ca = Files.createDirectories(Path.of(properties.getDirectoryPath())).resolve(caFile);
        Files.copy(Path.of(s3.get("S3_STUB_CA_FILE")), ca);
        Path posix = Files.createDirectories(Path.of("target", "verify-posix").toAbsolutePath());
        try {
            // Storages 2, 3 and 5 each change a single setting, so each failure has one cause: a
            // bucket that does not exist, an endpoint port with nothing listening, and a
            // repository path under /proc.
            agent.verifyStorageAccess(VerifyStorageRequest.newBuilder()
                    .setHeaders(headers("verify-write", -1))
                    .setAccessType(VerifyStorageRequest.AccessType.WRITE)
                    .addStorage(s3Storage(1, caFile, Map.of()))
                    .addStorage(s3Storage(2, caFile, Map.of("bucket", "no-such-bucket")))
                    .addStorage(s3Storage(3, caFile, Map.of("endpoint", "127.0.0.1:1")))
                    .addStorage(storage(4, BackupStorageType.POSIX, Map.of("path", posix.toString())))
                    .addStorage(storage(5, BackupStorageType.POSIX, Map.of("path", "/proc/no-repository")))
                    .build());

            AdbmGrpcResponse response = awaitResponse("verify-write", 90);
            // Collectors.toMap throws on a duplicate storageId, so a storage reported twice fails
            // the test here.
            Map<Integer, JsonObject> results = new JsonObject(response.getJsonBody()).getJsonArray("results").stream()
                    .map(JsonObject.class::cast)
                    .collect(Collectors.toMap(result -> result.getInteger("storageId"), result -> result));
            // A count of five shows that no storage was dropped from the results.
            assertEquals(5, results.size(), response.getJsonBody());
            assertTrue(results.get(1).getBoolean("success"), response.getJsonBody());
            assertTrue(results.get(2).getString("message").contains("The specified bucket does not exist"), response.getJsonBody());
            assertTrue(results.get(3).getString("message").contains("Connection refused"), response.getJsonBody());
            assertTrue(results.get(4).getBoolean("success"), response.getJsonBody());
            // This failure is checked by exact text, while the S3 failures are checked only for a
            // substring of the error they carry.
            assertEquals("Posix storage verification failed path: /proc/no-repository", results.get(5).getString("message"));
        } finally {
            // The copy is removed even when an assertion fails; the POSIX directory under target
            // is kept.
            Files.delete(ca);
        }
    }

    private BackupRepositoryStorage s3Storage(int id, String caFile, Map<String, String> changes) {
        Map<String, String> params = new HashMap<>(Map.of(
                "endpoint", s3.get("S3_STUB_ENDPOINT"),
                "region", s3.get("S3_STUB_REGION"),
                "key", s3.get("S3_STUB_ACCESS_KEY"),
                "keySecret", s3.get("S3_STUB_SECRET_KEY"),
                "uriType", s3.get("S3_STUB_URI_TYPE"),
                "bucket", s3.get("S3_STUB_BUCKET"),
                "path", "/verify/" + id,
                "caFile", caFile));
        // Overrides replace the defaults: storage 2 keeps every setting but gets bucket
        // "no-such-bucket", and its own path "/verify/2" keeps it apart from the others.
        params.putAll(changes);
        return storage(id, BackupStorageType.S3, params);
    }

    private static BackupRepositoryStorage storage(int id, BackupStorageType type, Map<String, String> params) {
        BackupRepositoryStorage.Builder storage = BackupRepositoryStorage.newBuilder().setStorageId(id).setStorageType(type);
        // Each map entry becomes one name/value config param, in the map's iteration order.
        params.forEach((name, value) -> storage.addStorageConfig(BackupRepositoryStorageConfigParam.newBuilder()
                .setName(name).setValue(value)));
        return storage.build();
    }
}
