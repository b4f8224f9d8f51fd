/*
 * Tests the S3 certificate jobs: saving a certificate in the configured directory, refusing names
 * that leave it, reading a saved certificate's subject and issuer, and copying it to hosts. One
 * more test sends raw gRPC calls to the agent's server port. Each test instance gets its own dir,
 * a random test- subdirectory, and removeSaved deletes it after every test, so tests never see
 * each other's files. The certificate text is read from the file that S3Stub's environment names
 * under S3_STUB_CA_FILE.
 */
package io.arenadata.adbm.agent.handlers.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ADBM.AdbmAgentServiceGrpc;
import ADBM.agent.CopyS3CertificateRequest;
import ADBM.agent.GetS3CaCertResponse;
import ADBM.agent.GetS3SslCertificatesDetailsRequest;
import ADBM.agent.SaveS3SslCertificateRequest;
import ADBM.common.AdbmGrpcResponse;

import io.arenadata.adbm.agent.AgentTestBase;
import io.arenadata.adbm.agent.S3Stub;
import io.arenadata.adbm.agent.configuration.properties.S3SslCertificateProperties;
import io.grpc.ManagedChannel;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.netty.shaded.io.grpc.netty.NettyChannelBuilder;
import io.vertx.grpc.VertxServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class S3SslCertificateTest extends AgentTestBase {
    /**
     * Random per instance. JUnit makes a new instance for each test by default, so every test
     * writes to its own subdirectory.
     */
    private final String dir = "test-" + UUID.randomUUID();
    /**
     * Expected certificate text, compared against what the save job writes.
     */
    private final String ca = readCa();

    @Autowired
    private S3SslCertificateProperties properties;
    @Autowired
    private VertxServer server;

    @AfterEach
    void removeSaved() throws Exception {
        FileUtils.deleteDirectory(Path.of(properties.getDirectoryPath(), dir).toFile());
    }

    @Test
    void certificateIsSavedInTheCertificateDirectory() throws Exception {
        agent.saveS3SslCertificate(save("save-cert", dir + "/ca.pem"));

        AdbmGrpcResponse response = awaitResponse("save-cert", 30);
        assertTrue(response.getSuccess(), response.toString());
        // The stored file must equal the request's certificate text exactly.
        assertEquals(ca, Files.readString(Path.of(properties.getDirectoryPath(), dir, "ca.pem")));
    }

    @Test
    void nameLeavingTheDirectoryIsRefused() {
        // For dir test-x, <certdir>/test-x/../../test-x.pem resolves to test-x.pem beside the
        // certificate directory, outside it.
        agent.saveS3SslCertificate(save("save-cert-outside", dir + "/../../" + dir + ".pem"));

        AdbmGrpcResponse response = awaitResponse("save-cert-outside", 30);
        assertFalse(response.getSuccess());
        assertTrue(response.getError(0).getMessage().contains("inside the certificate directory"), response.toString());
        // Checks that nothing was written at the place the name resolves to.
        assertFalse(Files.exists(Path.of(properties.getDirectoryPath()).resolveSibling(dir + ".pem")));
    }

    @Test
    void detailsOfASavedCertificate() throws Exception {
        Files.createDirectories(Path.of(properties.getDirectoryPath(), dir));
        Files.writeString(Path.of(properties.getDirectoryPath(), dir, "ca.pem"), ca);

        // Called directly on the agent, which returns a future. The test waits at most 30 seconds.
        GetS3CaCertResponse details = agent.getS3SslCertificatesDetails(GetS3SslCertificatesDetailsRequest.newBuilder()
                .setFilename(dir + "/ca.pem").build()).toCompletionStage().toCompletableFuture().get(30, TimeUnit.SECONDS);
        assertEquals("CN=adbm-agent test S3 CA", details.getSubject());
        // The issuer equals the subject, so the CA names itself as issuer.
        assertEquals(details.getSubject(), details.getIssuer());
    }

    @Test
    void savedCertificateIsCopiedToTheActiveHosts() throws Exception {
        Files.createDirectories(Path.of(properties.getDirectoryPath(), dir));
        Files.writeString(Path.of(properties.getDirectoryPath(), dir, "ca.pem"), ca);

        agent.copyS3Certificate(CopyS3CertificateRequest.newBuilder()
                .setHeaders(headers("copy-cert", -1)).setFilename(dir + "/ca.pem").build());

        AdbmGrpcResponse response = awaitResponse("copy-cert", 60);
        assertTrue(response.getSuccess(), response.toString());
        // Only the end of the third command is pinned: =: followed by the certificate's full path.
        assertTrue(response.getCommands(2).getCommand().endsWith("=:" + Path.of(properties.getDirectoryPath(), dir, "ca.pem")),
                response.toString());
        assertEquals(4, response.getCommandsCount());
    }

    /**
     * Requests of every size from 500 to 1500 bytes reach the agent's gRPC server whole and are
     * answered (with the error for a file name outside the certificate dir), none cancelled; this
     * rests on grpc-netty 1.63.2 or later with Netty 4.1.111 and later.
     */
    @Test
    void requestsOfAnySizeAreAnsweredOverGrpc() {
        // Plaintext channel straight to the agent's gRPC server port, bypassing the agent object
        // the other tests use.
        ManagedChannel channel = NettyChannelBuilder.forAddress("localhost", server.getPort()).usePlaintext().build();
        try {
            AdbmAgentServiceGrpc.AdbmAgentServiceBlockingStub stub = AdbmAgentServiceGrpc.newBlockingStub(channel);
            // 21 sizes: 500, 550 and so on up to 1500.
            for (int size = 500; size <= 1500; size += 50) {
                // Each name starts with ../, so it leaves the directory and the call must fail,
                // while its length grows the request.
                String filename = "../" + "a".repeat(size);
                StatusRuntimeException error = assertThrows(StatusRuntimeException.class, () -> stub.getS3SslCertificatesDetails(
                        GetS3SslCertificatesDetailsRequest.newBuilder().setFilename(filename).build()));
                // Each failure must arrive with status INTERNAL. Any other code fails the test,
                // naming the size.
                assertEquals(Status.Code.INTERNAL, error.getStatus().getCode(), "size " + size + ": " + error);
            }
        } finally {
            // shutdownNow is in finally, so the channel is released even when an assertion fails.
            channel.shutdownNow();
        }
    }

    private static SaveS3SslCertificateRequest save(String operationId, String filename) {
        return SaveS3SslCertificateRequest.newBuilder()
                .setHeaders(headers(operationId, -1))
                .setFilename(filename)
                .setCertificate(readCa())
                .build();
    }

    private static String readCa() {
        try {
            // Checked exceptions become IllegalStateException, so a field initializer can call
            // this method.
            return Files.readString(Path.of(S3Stub.env().get("S3_STUB_CA_FILE")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
