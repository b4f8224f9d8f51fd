/*
 * Binds server.grpc settings, including a nested block of Netty server options, into a Spring bean
 * named grpcProperties, with Lombok setters letting the binder fill each field.
 */
package io.arenadata.adbm.agent.configuration.properties;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Data
@Component("grpcProperties")
@ConfigurationProperties(prefix = "server.grpc")
public class GrpcProperties {
    private String host;
    private int port;
    private int timeout;
    private int retryCount;
    /**
     * Filled from the nested server.grpc.netty-server-properties keys, and stays null when that
     * block is absent.
     */
    private NettyServerProperties nettyServerProperties;
    private boolean grpcClientCompressionEnabled;
    private String grpcClientCompressorName;

    /**
     * Uses wrapper types, so an unconfigured option stays null rather than 0 or false, keeping
     * unset distinct from zero.
     */
    @Data
    public static class NettyServerProperties {
        private Integer flowControlWindow;
        private Integer initialFlowControlWindow;
        private Integer maxConcurrentCallsPerConnection;
        private Long keepAliveTime;
        private Long keepAliveTimeout;
        private Long permitKeepAliveTime;
        private Boolean permitKeepAliveWithoutCalls;
        private Long maxConnectionAge;
        private Long maxConnectionAgeGrace;
        private Integer maxConnectionIdle;
        private Integer maxInboundMessageSize;
        private Integer maxInboundMetadataSize;
    }
}
