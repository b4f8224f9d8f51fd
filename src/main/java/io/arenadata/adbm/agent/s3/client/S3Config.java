/*
 * Immutable S3 connection, TLS and encryption settings; the five @NonNull fields are checked at
 * construction, and value equality over all fields lets AmazonS3Client cache one SDK client per
 * distinct config.
 */
package io.arenadata.adbm.agent.s3.client;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;

@Getter
@EqualsAndHashCode
@AllArgsConstructor
@Builder(toBuilder = true)
public class S3Config {
    @NonNull
    private final String endpoint;
    @NonNull
    private final String region;
    @NonNull
    private final String key;
    @NonNull
    private final String keySecret;
    @NonNull
    private final String uriType;
    private final String caFile;
    private final String caDirectory;
    private final boolean isTlsVerificationRequiredParam;
    private final String kmsKeyId;
    private final String sseCustomerKey;
}
