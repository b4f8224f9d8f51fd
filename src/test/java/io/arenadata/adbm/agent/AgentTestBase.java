/*
 * Gives agent tests a gRPC manager on a random port and a Spring context whose manager discovery
 * resolves only to it. A test calls the autowired agent service with headers() built for an
 * operationId, then blocks in awaitResponse, awaitProgress or awaitFile until the manager has
 * queued what the agent sent under that id. The three static maps are shared by every test class
 * in the JVM and keyed by operationId, so ids must differ between tests. queue() creates a queue
 * on first use from either side, so a wait may start before or after the agent's send.
 */
package io.arenadata.adbm.agent;

import ADBM.AdbmManagerServiceGrpc;
import ADBM.common.AdbmGrpcProgressResponse;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.FileMetadata;
import ADBM.common.FileResponse;
import ADBM.common.FileResponseAck;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.dto.ManagerServerStub;
import io.arenadata.adbm.agent.factory.GrpcStubFactory;
import io.arenadata.adbm.agent.grpc.VertxGrpcAdbmAgentService;
import io.arenadata.adbm.agent.service.discovery.ManagerDiscoveryService;
import io.grpc.Server;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;

import java.io.ByteArrayOutputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.google.protobuf.Empty;
import lombok.SneakyThrows;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Primary;

/**
 * Runs the whole agent, as its start joins it, against the cluster stand-in, with a manager that
 * answers in this JVM: the jobs are called as the gRPC server calls them, and what the agent sends
 * to the manager is collected per operationId. Eureka is left out: the one known manager is this one.
 */
@SpringBootTest(properties = {
        "cache.rocksdb.path=target/test-cache/${random.uuid}",
        "server.grpc.port=0",
        "eureka.client.register-with-eureka=false",
        "eureka.client.fetch-registry=false"})
@Import(AgentTestBase.ManagerInThisJvm.class)
public abstract class AgentTestBase {
    // Static so that the gRPC handlers, running on server threads, and the waiting test thread see
    // the same queues.
    private static final Map<String, BlockingQueue<AdbmGrpcResponse>> RESPONSES = new ConcurrentHashMap<>();
    private static final Map<String, BlockingQueue<AdbmGrpcProgressResponse>> PROGRESS = new ConcurrentHashMap<>();
    private static final Map<String, BlockingQueue<Map.Entry<String, byte[]>>> FILES = new ConcurrentHashMap<>();
    // Started during class initialization, before the Spring context, because the discovery bean
    // and headers() need its port; nothing here stops it.
    private static final Server MANAGER = startManager();

    @Autowired
    protected VertxGrpcAdbmAgentService agent;

    // replyTo names this JVM's manager, the one address the discovery bean resolves; the request
    // id is derived from the operation, e.g. "config-backup" gives "config-backup-request".
    protected static Headers headers(String operationId, Integer... segmentIds) {
        return Headers.newBuilder()
                .setId(operationId + "-request")
                .setOperationId(operationId)
                .setReplyTo("localhost:" + MANAGER.getPort())
                .addAllSegmentIds(List.of(segmentIds))
                .build();
    }

    @SneakyThrows
    protected static AdbmGrpcResponse awaitResponse(String operationId, long timeoutSeconds) {
        // poll returns null after the timeout, which becomes an AssertionError naming the
        // operation; each call removes one item, so two responses for one id need two awaits.
        AdbmGrpcResponse response = queue(RESPONSES, operationId).poll(timeoutSeconds, TimeUnit.SECONDS);
        if (response == null) {
            throw new AssertionError("No response for " + operationId);
        }
        return response;
    }

    @SneakyThrows
    protected static AdbmGrpcProgressResponse awaitProgress(String operationId, long timeoutSeconds) {
        AdbmGrpcProgressResponse progress = queue(PROGRESS, operationId).poll(timeoutSeconds, TimeUnit.SECONDS);
        if (progress == null) {
            throw new AssertionError("No progress for " + operationId);
        }
        return progress;
    }

    /**
     * The next file uploaded for the operation whose stream the agent ended: its name and bytes.
     */
    @SneakyThrows
    protected static Map.Entry<String, byte[]> awaitFile(String operationId, long timeoutSeconds) {
        Map.Entry<String, byte[]> file = queue(FILES, operationId).poll(timeoutSeconds, TimeUnit.SECONDS);
        if (file == null) {
            throw new AssertionError("No file for " + operationId);
        }
        return file;
    }

    private static <T> BlockingQueue<T> queue(Map<String, BlockingQueue<T>> queues, String operationId) {
        // computeIfAbsent on the ConcurrentHashMap makes producer and consumer get the same queue,
        // whichever of them asks first.
        return queues.computeIfAbsent(operationId, id -> new LinkedBlockingQueue<>());
    }

    @SneakyThrows
    private static Server startManager() {
        // Port 0 lets the OS pick a free port; getPort reports the chosen one after start.
        return NettyServerBuilder.forPort(0).addService(new AdbmManagerServiceGrpc.AdbmManagerServiceImplBase() {
            @Override
            public void sendAgentResponse(AdbmGrpcResponse request, StreamObserver<Empty> observer) {
                queue(RESPONSES, request.getHeaders().getOperationId()).add(request);
                // The Empty reply and onCompleted end the unary call, so the agent's send
                // completes.
                observer.onNext(Empty.getDefaultInstance());
                observer.onCompleted();
            }

            @Override
            public void sendAgentProgressResponse(AdbmGrpcProgressResponse request, StreamObserver<Empty> observer) {
                queue(PROGRESS, request.getHeaders().getOperationId()).add(request);
                observer.onNext(Empty.getDefaultInstance());
                observer.onCompleted();
            }

            @Override
            public StreamObserver<FileResponse> uploadAgentFile(StreamObserver<FileResponseAck> acks) {
                return new StreamObserver<>() {
                    private FileMetadata metadata;
                    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

                    @Override
                    public void onNext(FileResponse chunk) {
                        // A chunk with metadata restarts the buffer, so the file is made of the
                        // bytes from the last metadata chunk onward, that chunk's own bytes
                        // included.
                        if (chunk.hasMetadata()) {
                            metadata = chunk.getMetadata();
                            bytes.reset();
                        }
                        bytes.writeBytes(chunk.getFile().toByteArray());
                        // Every chunk is acknowledged as successful under its own index, whatever
                        // it contains.
                        acks.onNext(FileResponseAck.newBuilder().setChunkIndex(chunk.getChunkIndex()).setSuccess(true).build());
                    }

                    @Override
                    public void onError(Throwable t) {
                    }

                    @Override
                    public void onCompleted() {
                        // Only a completed stream queues the file, as name and bytes, under the
                        // operationId from its metadata.
                        queue(FILES, metadata.getHeaders().getOperationId()).add(Map.entry(metadata.getName(), bytes.toByteArray()));
                        acks.onCompleted();
                    }
                };
            }
        }).build().start();
    }

    // Brought in by the class's @Import; @Primary makes this discovery bean win over the
    // application's own.
    @TestConfiguration
    static class ManagerInThisJvm {

        @Bean
        @Primary
        @SneakyThrows
        ManagerDiscoveryService testManagerDiscovery(GrpcStubFactory grpcStubFactory) {
            // The stub comes from the agent's own GrpcStubFactory, so calls to the manager use the
            // agent's channel setup.
            String target = "localhost:" + MANAGER.getPort();
            ManagerServerStub manager = new ManagerServerStub(target, grpcStubFactory.getManagerStub(target));
            return new ManagerDiscoveryService() {
                @Override
                public Optional<ManagerServerStub> get() {
                    return Optional.of(manager);
                }

                @Override
                public Optional<ManagerServerStub> get(String replyTo) {
                    // Only a replyTo equal to this manager's "localhost:<port>", as headers() sets
                    // it, resolves; any other address gives empty.
                    return target.equals(replyTo) ? Optional.of(manager) : Optional.empty();
                }

                @Override
                public Collection<ManagerServerStub> getAll() {
                    return List.of(manager);
                }

                @Override
                public void remove(String replyTo) {
                }

                @Override
                public void update() {
                }
            };
        }
    }
}
