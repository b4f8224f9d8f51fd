/*
 * Binds properties under the adbm-agent prefix into a Spring bean named adbmAgentProperties, with
 * Lombok generating the accessors.
 */
package io.arenadata.adbm.agent.configuration.properties;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Agent properties holder
 */
@Data
@Component("adbmAgentProperties")
@ConfigurationProperties(prefix = "adbm-agent")
public class AdbmAgentProperties {
    private int waitTimeBeforeRecoverSeg;
    private int maxLengthFromConfig;
    private int adbInfoRequestTimeout;
    private String gpPluginDirectory;
    /**
     * Stays 60 when no value is configured, while the other int fields fall back to 0.
     */
    private int progressTickDelay = 60;
}
