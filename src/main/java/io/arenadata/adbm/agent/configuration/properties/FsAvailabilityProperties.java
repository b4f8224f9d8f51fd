/*
 * Binds server.fs-availability settings into a Spring bean with the default name
 * fsAvailabilityProperties.
 */
package io.arenadata.adbm.agent.configuration.properties;

import java.util.List;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Data
@Component
@ConfigurationProperties("server.fs-availability")
public class FsAvailabilityProperties {
    /**
     * Stays null when no list is configured, whereas the primitive flag below defaults to false.
     */
    private List<String> networkFsTypes;
    private boolean checkFsAvailability;
}
