/*
 * Builds a Vert.x gRPC stub for the manager service at a given target. It first configures a Netty
 * channel with the connection timeout and retry count. It then uses TLS with client key and trust
 * stores when SSL is enabled, or plaintext otherwise. Compression is applied to the stub only when
 * it is enabled.
 */
package io.arenadata.adbm.agent.factory;

import ADBM.VertxAdbmManagerServiceGrpc;

import io.arenadata.adbm.agent.configuration.properties.GrpcProperties;
import io.arenadata.adbm.agent.configuration.properties.SslProperties;
import io.arenadata.adbm.common.utils.SslUtils;
import io.grpc.netty.shaded.io.grpc.netty.GrpcSslContexts;
import io.grpc.netty.shaded.io.grpc.netty.NettyChannelBuilder;
import io.grpc.netty.shaded.io.netty.channel.ChannelOption;

import javax.net.ssl.SSLException;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class GrpcStubFactory {
    private final GrpcProperties grpcProperties;
    private final SslProperties sslProperties;

    /**
     * Every call opens a new channel. SSLException surfaces when the TLS context cannot be built.
     */
    public VertxAdbmManagerServiceGrpc.AdbmManagerServiceVertxStub getManagerStub(String target) throws SSLException {
        NettyChannelBuilder channelBuilder = NettyChannelBuilder.forTarget(target)
                .withOption(ChannelOption.CONNECT_TIMEOUT_MILLIS, grpcProperties.getTimeout())
                .maxRetryAttempts(grpcProperties.getRetryCount());

        // The key manager presents this client's certificate, and the trust manager checks the
        // server's certificate. Both are loaded from the configured stores.
        if (sslProperties.isEnabled()) {
            channelBuilder
                    .sslContext(GrpcSslContexts.forClient()
                            .clientAuth(SslUtils.getClientAuth(sslProperties.getClientAuth()))
                            .keyManager(SslUtils.getKeyManagerFactory(sslProperties.getKeyStoreType(), sslProperties.getKeyStore(), sslProperties.getKeyStorePassword()))
                            .trustManager(SslUtils.getTrustManagerFactory(sslProperties.getTrustStoreType(), sslProperties.getTrustStore(), sslProperties.getTrustStorePassword()))
                            .build());
        } else {
            // Without this, the builder would default to TLS with no configured context.
            channelBuilder
                    .usePlaintext();
        }

        VertxAdbmManagerServiceGrpc.AdbmManagerServiceVertxStub stub = VertxAdbmManagerServiceGrpc.newVertxStub(channelBuilder.build());
        if (grpcProperties.isGrpcClientCompressionEnabled()) {
            // withCompression returns a new stub instead of changing this one, so the result must
            // be reassigned or compression is lost.
            stub = stub.withCompression(grpcProperties.getGrpcClientCompressorName());
        }
        return stub;
    }

}
