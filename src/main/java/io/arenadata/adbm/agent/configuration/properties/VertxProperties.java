/*
 * Binds the settings under the server.vertx.config prefix into a Spring bean named
 * vertxProperties. Pool sizes sit in a nested object whose @Min(1) rules are checked when the bean
 * is bound and validated. A worker execution limit is kept as a number plus its unit.
 */
package io.arenadata.adbm.agent.configuration.properties;

import jakarta.validation.constraints.Min;

import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

@Getter
@Setter
@EqualsAndHashCode
@ToString
@Component("vertxProperties")
@Validated
@ConfigurationProperties(prefix = "server.vertx.config")
public class VertxProperties {
    /**
     * Has no default value, so it stays null when no pools settings are supplied.
     */
    private VertxPoolProperties pools;
    /**
     * Read together with the unit field below: by default the limit is 90 seconds.
     */
    private long maxWorkerExecuteTime = 90;
    private TimeUnit maxWorkerExecuteTimeUnit = TimeUnit.SECONDS;

    @Getter
    @Setter
    @EqualsAndHashCode
    @ToString
    @AllArgsConstructor
    @NoArgsConstructor
    public static class VertxPoolProperties {
        @Min(1)
        private int eventLoopPoolSize = 8;
        @Min(1)
        private int workerPoolSize = 20;
    }
}
