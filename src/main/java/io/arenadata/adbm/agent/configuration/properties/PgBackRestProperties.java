/*
 * Binds the pgbackrest.configFile setting into a Spring bean named pgBackRestProperties; the path
 * stays null when unset.
 */
package io.arenadata.adbm.agent.configuration.properties;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Data
@Component(value = "pgBackRestProperties")
@ConfigurationProperties(prefix = "pgbackrest")
public class PgBackRestProperties {

    private String configFile;
}
