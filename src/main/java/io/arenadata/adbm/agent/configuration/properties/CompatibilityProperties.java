package io.arenadata.adbm.agent.configuration.properties;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Which cluster the agent serves: a Greenplum-style cluster of major version 6 or 7 (adb), or plain
 * PostgreSQL (adpg).
 */
@Data
@Component
@ConfigurationProperties(prefix = "compatibility")
public class CompatibilityProperties {
    private boolean gp6;
    private boolean gp7;
    private boolean adb;
    private boolean adpg;
}
