/*
 * Handles CA certificate files named by a filename relative to a configured directory. It saves
 * certificate text from a request, parses a file to report its subject, issuer and validity, and
 * copies a file to the cluster hosts through bash steps. Every path goes through
 * getCertificatePath, which rejects names that leave the directory. Saving and reading run on a
 * worker through the future executor; copying chains bash commands through Vert.x futures and
 * picks the copy command by the GP6 compatibility flag.
 */
package io.arenadata.adbm.agent.service.operation.impl;

import ADBM.agent.CopyS3CertificateRequest;
import ADBM.agent.GetS3CaCertResponse;
import ADBM.agent.GetS3SslCertificatesDetailsRequest;
import ADBM.agent.SaveS3SslCertificateRequest;
import ADBM.common.AdbmGrpcResponse;

import io.arenadata.adbm.agent.configuration.properties.CompatibilityProperties;
import io.arenadata.adbm.agent.configuration.properties.S3SslCertificateProperties;
import io.arenadata.adbm.agent.service.operation.S3SslCertificateService;
import io.arenadata.adbm.agent.utils.HandleResponseUtil;
import io.arenadata.adbm.common.utils.FutureExecutor;
import io.vertx.core.Future;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

import static io.arenadata.adbm.agent.pgbackrest.model.AgentCommands.COPY_CERTIFICATE_TO_ALL_ACTIVE_HOSTS_V6;
import static io.arenadata.adbm.agent.pgbackrest.model.AgentCommands.COPY_CERTIFICATE_TO_ALL_ACTIVE_HOSTS_V7;
import static io.arenadata.adbm.agent.pgbackrest.model.AgentCommands.CREATE_ACTIVE_HOSTS_FILE;
import static io.arenadata.adbm.agent.pgbackrest.model.AgentCommands.MAKE_CONFIG_TEMP_DIRECTORY;
import static io.arenadata.adbm.agent.pgbackrest.model.AgentCommands.REMOVE_ACTIVE_HOSTS_FILE;

/**
 * Keeps the CA certificates in the certificate directory: saves them, reads their details and
 * copies them to the same path on the cluster's active hosts.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class S3SslCertificateServiceImpl implements S3SslCertificateService {
    private static final String SAVE_CERTIFICATE_TEMPLATE = "save s3 ssl certificate: %s";

    private final S3SslCertificateProperties s3SslCertificateProperties;
    private final CompatibilityProperties compatibilityProperties;
    private final BashCommandExecutor bashCommandExecutor;
    private final FutureExecutor futureExecutor;

    @Override
    public Future<AdbmGrpcResponse> save(SaveS3SslCertificateRequest request) {
        // createDirectories does nothing when the directory already exists, and writeString
        // replaces any file of that name with the text, written as UTF-8.
        return futureExecutor.tryExecuteBlocking(() -> {
            Path path = getCertificatePath(request.getFilename());
            Files.createDirectories(path.getParent());
            Files.writeString(path, request.getCertificate());
            log.info("S3 ssl certificate saved to {}", path);
            return HandleResponseUtil.buildSuccessGrpcResponse(request.getHeaders(),
                    List.of(String.format(SAVE_CERTIFICATE_TEMPLATE, path)));
        });
    }

    @Override
    public Future<GetS3CaCertResponse> get(GetS3SslCertificatesDetailsRequest request) {
        return futureExecutor.tryExecuteBlocking(() -> {
            try (InputStream is = Files.newInputStream(getCertificatePath(request.getFilename()))) {
                // generateCertificate reads only the first certificate in the stream; the names
                // come back in RFC 2253 form and the validity bounds as ISO-8601 instants.
                X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(is);
                return GetS3CaCertResponse.newBuilder()
                        .setFilename(request.getFilename())
                        .setSubject(cert.getSubjectX500Principal().getName())
                        .setIssuer(cert.getIssuerX500Principal().getName())
                        .setNotBefore(cert.getNotBefore().toInstant().toString())
                        .setNotAfter(cert.getNotAfter().toInstant().toString())
                        .build();
            }
        });
    }

    /**
     * Runs the steps one after another; the hosts file is removed whether the copy succeeds or not.
     */
    @Override
    public Future<AdbmGrpcResponse> copy(CopyS3CertificateRequest request) {
        // This runs outside any future, so a rejected filename throws IllegalArgumentException
        // straight to the caller instead of giving a failed future.
        String path = getCertificatePath(request.getFilename()).toString();
        String copyTemplate = compatibilityProperties.isGp6() ? COPY_CERTIFICATE_TO_ALL_ACTIVE_HOSTS_V6
                : COPY_CERTIFICATE_TO_ALL_ACTIVE_HOSTS_V7;
        List<String> commands = new ArrayList<>(List.of(MAKE_CONFIG_TEMP_DIRECTORY, CREATE_ACTIVE_HOSTS_FILE,
                String.format(copyTemplate, path, path)));
        // Each compose waits for the previous command, so the commands run in list order and a
        // failure skips the ones after it.
        Future<String> result = Future.succeededFuture();
        for (String command : commands) {
            result = result.compose(out -> bashCommandExecutor.execute(command));
        }
        // Added only after the chain is built, so the removal is listed in the response but run
        // just once, by eventually below.
        commands.add(REMOVE_ACTIVE_HOSTS_FILE);
        // eventually runs the removal after success or failure; a failed copy chain still fails
        // the returned future, so the response is built only on success.
        return result.eventually(() -> bashCommandExecutor.execute(REMOVE_ACTIVE_HOSTS_FILE))
                .map(out -> HandleResponseUtil.buildSuccessGrpcResponse(request.getHeaders(), commands));
    }

    private Path getCertificatePath(String filename) {
        Path directory = Paths.get(s3SslCertificateProperties.getDirectoryPath()).normalize();
        Path path = directory.resolve(filename).normalize();
        // Both paths are normalized. With directory /certs, the name ../etc/x gives /etc/x, and an
        // absolute name replaces the directory. Both fail startsWith, which compares whole
        // components, so /certs2/a is rejected too. A name such as . resolves to the directory
        // itself and is caught by the equality check.
        if (!path.startsWith(directory) || path.equals(directory)) {
            throw new IllegalArgumentException("S3 ssl certificate file must be located inside the certificate directory: "
                    + filename);
        }
        return path;
    }
}
