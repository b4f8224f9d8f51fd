package io.arenadata.adbm.agent.configuration.properties;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Where the CA certificates of the S3 storages are kept.
 */
@Data
@Component
@ConfigurationProperties(prefix = "s3-ssl-certificate")
public class S3SslCertificateProperties {
    private String directoryPath;
}
