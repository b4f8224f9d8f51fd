/*
 * Carries out the storage operations against an S3-compatible endpoint through the AWS SDK
 * synchronous client. Every public operation first gets a client from buildAmazonS3, which builds
 * one per distinct S3Config (endpoint, credentials, addressing style and TLS trust) and keeps it
 * in a shared concurrent map. Removal and size totals page through ListObjectsV2 with continuation
 * tokens. Put requests carry the config's KMS or customer-key encryption and get requests the
 * customer key. Verification and trust-setup failures surface as StorageVerificationException,
 * while SDK exceptions from the other operations propagate.
 */
package io.arenadata.adbm.agent.s3.client.impl;

import io.arenadata.adbm.agent.exception.StorageVerificationException;
import io.arenadata.adbm.agent.s3.client.S3Client;
import io.arenadata.adbm.agent.s3.client.S3Config;

import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.util.Strings;
import org.springframework.stereotype.Component;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.ResponseInputStream;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.http.SdkHttpClient;
import software.amazon.awssdk.http.TlsTrustManagersProvider;
import software.amazon.awssdk.http.apache.ApacheHttpClient;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Configuration;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Response;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.ServerSideEncryption;

@Slf4j
@Component
public class AmazonS3Client implements S3Client {
    /**
     * Separates the parts of object keys and also ends the endpoint URI.
     */
    public static final String PATH_SEPARATOR = "/";
    /**
     * Addressing is path-style only when uriType equals this exactly, case included; any other
     * value gives virtual-hosted style.
     */
    private static final String PATH_STYLE_URI_TYPE = "path";
    /**
     * The first placeholder takes the exception message and the second its cause, which prints as
     * "null" when there is none.
     */
    private static final String PERMISSIONS_VERIFICATION_FAILED_MESSAGE =
            "Permissions verification failed: %s, cause: %s";

    /**
     * Prefixed to the config's endpoint, so every client connects over HTTPS.
     */
    protected static final String HTTPS_SCHEME = "https://";

    /**
     * Keyed by the value equality Lombok generates for S3Config; entries stay for the life of this
     * component, since nothing here removes them.
     */
    private final Map<S3Config, software.amazon.awssdk.services.s3.S3Client> s3ClientMap;

    public AmazonS3Client() {
        this.s3ClientMap = new ConcurrentHashMap<>();
    }

    @Override
    public String verifyStorage(S3Config s3Config, String bucket, String path, String fileName) {
        // Runs outside the try, so a null path fails with a plain NullPointerException rather than
        // StorageVerificationException.
        String testFileKey = createFileKey(path, fileName);
        try {
            software.amazon.awssdk.services.s3.S3Client amazonS3 = buildAmazonS3(s3Config);
            // Built by createPutRequest, so a configured KMS key or customer key is part of what
            // gets verified.
            amazonS3.putObject(createPutRequest(s3Config, bucket, testFileKey), RequestBody.empty());
            amazonS3.deleteObject(DeleteObjectRequest.builder()
                    .bucket(bucket)
                    .key(testFileKey).build());
            log.info("Successful verification with bucket - {}, path - {}, file - {}.", bucket, path, fileName);
            return String.format("putObject(\"%s\", \"%s\")", bucket, testFileKey);
        } catch (Exception e) {
            throw new StorageVerificationException(String.format(PERMISSIONS_VERIFICATION_FAILED_MESSAGE,
                    e.getMessage(), e.getCause()), e);
        }
    }

    @Override
    public String getFile(S3Config s3Config, String bucket, String path) throws Exception {
        software.amazon.awssdk.services.s3.S3Client amazonS3 = buildAmazonS3(s3Config);
        log.debug("Reading file {}/{} from s3", bucket, path);
        try (ResponseInputStream<GetObjectResponse> s3Object = amazonS3.getObject(createGetRequest(s3Config, bucket, path))) {
            return IOUtils.toString(s3Object, StandardCharsets.UTF_8);
        }
    }

    @Override
    public void remove(S3Config s3Config, String bucket, String path) throws Exception {
        software.amazon.awssdk.services.s3.S3Client amazonS3 = buildAmazonS3(s3Config);
        // A null token makes the first request start at the beginning of the listing.
        String continuationToken = null;
        do {
            ListObjectsV2Request request = ListObjectsV2Request.builder()
                    .bucket(bucket)
                    .prefix(path)
                    .continuationToken(continuationToken)
                    .build();
            ListObjectsV2Response result = amazonS3.listObjectsV2(request);
            // Every object on this page is deleted before the next page is requested.
            result.contents().forEach(file -> {
                log.debug("Deleting file {}/{} from s3", bucket, file.key());
                amazonS3.deleteObject(DeleteObjectRequest.builder()
                        .bucket(bucket)
                        .key(file.key()).build());
            });
            // The loop ends once a page reports no next token; a prefix with no matches yields one
            // empty page and no deletes.
            continuationToken = result.nextContinuationToken();
        } while (continuationToken != null);
    }

    @Override
    public Map<String, Long> getDirectorySizes(S3Config s3Config, String bucket, String path) throws Exception {
        software.amazon.awssdk.services.s3.S3Client amazonS3 = buildAmazonS3(s3Config);
        String continuationToken = null;
        Map<String, Long> totalSizes = new HashMap<>();
        do {
            ListObjectsV2Request request = ListObjectsV2Request.builder()
                    .bucket(bucket)
                    .prefix(path.startsWith(PATH_SEPARATOR) ? path.substring(1) : path)
                    .continuationToken(continuationToken)
                    .build();
            ListObjectsV2Response result = amazonS3.listObjectsV2(request);
            result.contents().forEach(file -> {
                String fileDir = StringUtils.substringBeforeLast(file.key(), PATH_SEPARATOR);
                // The first file of a group sets its total and later ones add to it; a plain
                // HashMap serves because the lambda runs on this thread.
                totalSizes.compute(fileDir, (fd, totalSize) -> totalSize != null ?
                        totalSize + file.size() :
                        file.size()
                );
            });
            continuationToken = result.nextContinuationToken();
        } while (continuationToken != null);
        return totalSizes;
    }

    /**
     * Adds KMS encryption when a key id is set and customer-key headers when a customer key is
     * set; null or empty values add nothing.
     */
    PutObjectRequest createPutRequest(S3Config s3Config, String bucket, String fileKey) {
        PutObjectRequest.Builder request = PutObjectRequest.builder()
                .bucket(bucket)
                .key(fileKey);
        if (Strings.isNotEmpty(s3Config.getKmsKeyId())) {
            request.serverSideEncryption(ServerSideEncryption.AWS_KMS)
                    .ssekmsKeyId(s3Config.getKmsKeyId());
        }

        if (Strings.isNotEmpty(s3Config.getSseCustomerKey())) {
            String sseCustomerKey = s3Config.getSseCustomerKey();
            // The customer key is Base64 text, and the digest sent is the MD5 of the decoded raw
            // key bytes, itself Base64-encoded. Malformed Base64 makes the decoder throw
            // IllegalArgumentException.
            byte[] md5OfKey = DigestUtils.md5(Base64.getDecoder().decode(sseCustomerKey));
            String base64Md5 = Base64.getEncoder().encodeToString(md5OfKey);
            request.sseCustomerAlgorithm(ServerSideEncryption.AES256.toString())
                    .sseCustomerKeyMD5(base64Md5)
                    .sseCustomerKey(sseCustomerKey);
        }
        return request.build();
    }

    /**
     * Adds only the customer-key headers; the KMS key id plays no part in reads.
     */
    GetObjectRequest createGetRequest(S3Config s3Config, String bucket, String path) {
        GetObjectRequest.Builder request = GetObjectRequest.builder()
                .bucket(bucket)
                .key(path);
        if (Strings.isNotEmpty(s3Config.getSseCustomerKey())) {
            // The same algorithm and key digest as the object was written with.
            String sseCustomerKey = s3Config.getSseCustomerKey();
            request.sseCustomerAlgorithm(ServerSideEncryption.AES256.toString())
                    .sseCustomerKeyMD5(Base64.getEncoder().encodeToString(DigestUtils.md5(Base64.getDecoder().decode(sseCustomerKey))))
                    .sseCustomerKey(sseCustomerKey);
        }
        return request.build();
    }

    /**
     * Returns the cached client for an equal config or builds one. computeIfAbsent runs the
     * builder at most once per key, and if building throws, for example on an unreadable CA file,
     * nothing is cached and the next call tries again.
     */
    software.amazon.awssdk.services.s3.S3Client buildAmazonS3(S3Config s3Config) {
        return s3ClientMap.computeIfAbsent(s3Config,
                config -> software.amazon.awssdk.services.s3.S3Client.builder()
                        .endpointOverride(URI.create(HTTPS_SCHEME + s3Config.getEndpoint() + PATH_SEPARATOR))
                        .region(Region.of(s3Config.getRegion()))
                        .serviceConfiguration(
                                S3Configuration.builder()
                                        .pathStyleAccessEnabled(PATH_STYLE_URI_TYPE.equals(s3Config.getUriType()))
                                        .build()
                        )
                        .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(
                                s3Config.getKey(),
                                s3Config.getKeySecret())))
                        .httpClient(createHttpClient(s3Config))
                        .build());
    }

    /**
     * Joins path and fileName with exactly one slash between them and no leading slash: "/backups"
     * and "f" give "backups/f", "dir/" and "f" give "dir/f", and "" gives "f" because the slash
     * added first is then stripped.
     */
    String createFileKey(String path, String fileName) {
        String resultPath = path;
        if (!resultPath.endsWith(PATH_SEPARATOR)) {
            resultPath = resultPath.concat(PATH_SEPARATOR);
        }
        if (resultPath.startsWith(PATH_SEPARATOR)) {
            resultPath = resultPath.substring(1);
        }
        return resultPath.concat(fileName);
    }

    /**
     * Picks trust in three cases: with verification off it uses the accept-all provider; with it
     * on and a non-blank caFile it trusts only that certificate; otherwise no provider is set and
     * the Apache client's default trust applies. caDirectory counts only when caFile is set.
     */
    SdkHttpClient createHttpClient(S3Config s3Config) {
        ApacheHttpClient.Builder apacheClientBuilder = ApacheHttpClient.builder();
        if (!s3Config.isTlsVerificationRequiredParam()) {
            apacheClientBuilder.tlsTrustManagersProvider(createTrustAllManagersProvider());
        } else if (Strings.isNotBlank(s3Config.getCaFile())) {
            apacheClientBuilder.tlsTrustManagersProvider(createCaTrustManagersProvider(s3Config.getCaFile(),
                                                                                       s3Config.getCaDirectory()));
        }
        return apacheClientBuilder.build();
    }

    /**
     * Loads one X.509 certificate from caFile, resolved under caDirectory when that is non-null,
     * and builds trust managers over a keystore holding only it. Servers must therefore chain to
     * that certificate, and if the file holds several, generateCertificate reads just the first.
     */
    TlsTrustManagersProvider createCaTrustManagersProvider(String caFile, String caDirectory) {
        Path caPath;
        if (caDirectory == null) {
            caPath = Paths.get(caFile);
        } else {
            caPath = Paths.get(caDirectory, caFile);
        }

        try (InputStream is = Files.newInputStream(caPath)) {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate) certificateFactory.generateCertificate(is);
            // The subject DN serves as alias; it only has to be unique within this one-entry
            // store.
            String alias = cert.getSubjectX500Principal().getName();
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null starts an empty keystore; without this step setCertificateEntry
            // throws.
            keyStore.load(null);
            keyStore.setCertificateEntry(alias, cert);

            TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);

            // The factory is already initialised, so each call returns trust managers backed by
            // the same keystore.
            return trustManagerFactory::getTrustManagers;
        } catch (Exception e) {
            // A missing file, bad certificate data or keystore errors surface here, and so
            // propagate out of buildAmazonS3 in every operation.
            throw new StorageVerificationException(String.format(PERMISSIONS_VERIFICATION_FAILED_MESSAGE,
                                                                 e.getMessage(),
                                                                 e.getCause()),
                                                   e);
        }
    }

    // Accepts any server certificate; used only when TLS verification is turned off in the config.
    TlsTrustManagersProvider createTrustAllManagersProvider() {
        TrustManager[] trustAllCerts = new TrustManager[] {
                new X509TrustManager() {
                    @Override
                    public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                        return null;
                    }

                    @Override
                    public void checkClientTrusted(X509Certificate[] certs, String authType) {
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] certs, String authType) {
                    }
                }
        };

        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustAllCerts, new SecureRandom());
            return () -> trustAllCerts;
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            throw new StorageVerificationException(String.format(PERMISSIONS_VERIFICATION_FAILED_MESSAGE,
                                                                 e.getMessage(),
                                                                 e.getCause()),
                                                   e);
        }
    }
}
