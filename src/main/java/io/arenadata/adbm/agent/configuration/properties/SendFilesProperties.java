package io.arenadata.adbm.agent.configuration.properties;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * File uploads to the manager: delay between retries in ms, number of retries, wait for each
 * acknowledgement in seconds.
 */
@Data
@Component
@ConfigurationProperties(prefix = "send-files")
public class SendFilesProperties {
    private int maxRetries;
    private long delay;
    private long grpcTimeout;
}
