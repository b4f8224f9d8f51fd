/*
 * Binds settings under server.vertx.circuitbreakers.await-segment-ready into a Spring bean named
 * awaitSegmentReadyProperties.
 */
package io.arenadata.adbm.agent.configuration.properties;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Data
@Component("awaitSegmentReadyProperties")
@ConfigurationProperties(prefix = "server.vertx.circuitbreakers.await-segment-ready")
public class AwaitSegmentReadyProperties {
    /**
     * All three fields are primitives, so any key left unset binds as 0.
     */
    private long delay;
    private int maxRetries;
    private long timeout;
}
