/*
 * Binds four groups of worker settings under server.vertx.verticle, each holding an instance
 * count, a worker pool size and a maximum worker execution time in milliseconds. The field
 * initializers supply the defaults used when a group is not configured, and @Min marks the lowest
 * value each setting may take.
 */
package io.arenadata.adbm.agent.configuration.properties;

import jakarta.validation.constraints.Min;

import lombok.AllArgsConstructor;
import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

@Data
@Component(value = "verticleProperties")
@Validated
@ConfigurationProperties(prefix = "server.vertx.verticle")
public class VerticleProperties {
    private GrpcVerticleProperties grpc =
            new GrpcVerticleProperties(1, 20, 60000);
    private MainActionServiceVerticleProperties mainActionService =
            new MainActionServiceVerticleProperties(1, 20, 60000);
    private AdditionalActionServiceVerticleProperties additionalActionService =
            new AdditionalActionServiceVerticleProperties(1, 5, 120000);
    /**
     * Relaxed binding takes this group's key from the field name, so it reads
     * server.vertx.verticle.progress-service-verticle-properties.
     */
    private ProgressServiceVerticleProperties progressServiceVerticleProperties =
            new ProgressServiceVerticleProperties(1, 10, 30000);

    @Data
    @AllArgsConstructor
    public static class GrpcVerticleProperties {
        @Min(1)
        private int instances;
        @Min(1)
        private int workerPoolSize;
        @Min(60000)
        private int maxWorkerExecuteTimeMs;
    }

    @Data
    @AllArgsConstructor
    public static class MainActionServiceVerticleProperties {
        @Min(1)
        private int instances;
        @Min(1)
        private int workerPoolSize;
        @Min(60000)
        private int maxWorkerExecuteTimeMs;
    }

    @Data
    @AllArgsConstructor
    public static class AdditionalActionServiceVerticleProperties {
        @Min(1)
        private int instances;
        @Min(1)
        private int workerPoolSize;
        @Min(120000)
        private int maxWorkerExecuteTimeMs;
    }

    @Data
    @AllArgsConstructor
    public static class ProgressServiceVerticleProperties {
        @Min(1)
        private int instances;
        @Min(1)
        private int workerPoolSize;
        /**
         * This group has the shortest floor: 30000 ms, or half a minute, against 60000 and 120000
         * in the other groups.
         */
        @Min(30000)
        private int maxWorkerExecuteTimeMs;
    }
}
