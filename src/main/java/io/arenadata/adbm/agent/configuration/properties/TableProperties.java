package io.arenadata.adbm.agent.configuration.properties;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * skipDelete keeps the temporary data of a table restore.
 */
@Data
@Component
@ConfigurationProperties(prefix = "table")
public class TableProperties {
    private boolean skipDelete;
}
