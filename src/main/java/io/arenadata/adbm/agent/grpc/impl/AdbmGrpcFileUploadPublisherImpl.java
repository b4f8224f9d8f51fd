/*
 * Uploads a local file to a manager server over a gRPC client stream, one chunk at a time, and
 * waits for the server to acknowledge each chunk before sending the next. publish wraps sendFile
 * in a Vert.x circuit breaker, so a failed attempt is retried after a constant delay. sendFile
 * picks a stub through ManagerDiscoveryService and then runs two parties in step: a blocking
 * worker that writes chunks, and an ack handler that advances a shared chunk counter. The two meet
 * at a two-party CyclicBarrier after every write, so the worker does not build the next chunk
 * until an ack for the current one has been handled.
 */
package io.arenadata.adbm.agent.grpc.impl;

import ADBM.common.FileMetadata;
import ADBM.common.FileResponse;
import ADBM.common.FileResponseAck;

import com.google.protobuf.ByteString;

import io.arenadata.adbm.agent.configuration.properties.SendFilesProperties;
import io.arenadata.adbm.agent.dto.FileInfo;
import io.arenadata.adbm.agent.dto.ManagerServerStub;
import io.arenadata.adbm.agent.grpc.AdbmGrpcFileUploadPublisher;
import io.arenadata.adbm.agent.service.discovery.ManagerDiscoveryService;
import io.arenadata.adbm.common.utils.FutureExecutor;
import io.vertx.circuitbreaker.CircuitBreaker;
import io.vertx.circuitbreaker.CircuitBreakerOptions;
import io.vertx.circuitbreaker.RetryPolicy;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.Vertx;
import io.vertx.core.streams.ReadStream;

import java.io.BufferedInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Optional;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AdbmGrpcFileUploadPublisherImpl implements AdbmGrpcFileUploadPublisher {
    private static final Logger log = LoggerFactory.getLogger(AdbmGrpcFileUploadPublisherImpl.class);
    private static final String NO_MANAGER_SERVER_AVAILABLE = "No manager server available";
    /**
     * Payload size of each data message, 1,048,576 bytes (1 MiB), and also the size of the reused
     * read buffer.
     */
    private static final int CHUNK_SIZE = 1024 * 1024;
    protected static final String SEND_FILES_CIRCUIT_BREAKER = "send-files-circuit-breaker";
    private final CircuitBreaker circuitBreaker;
    private final ManagerDiscoveryService managerDiscoveryService;
    private final FutureExecutor futureExecutor;
    private final SendFilesProperties properties;

    @Autowired
    public AdbmGrpcFileUploadPublisherImpl(ManagerDiscoveryService managerDiscoveryService,
                                           FutureExecutor futureExecutor,
                                           Vertx vertx,
                                           SendFilesProperties properties) {
        this.managerDiscoveryService = managerDiscoveryService;
        this.futureExecutor = futureExecutor;
        // Allows up to maxRetries retries with delay between attempts, and sets the timeout to
        // delay multiplied by maxRetries; Vert.x reads both values as milliseconds, so delay 2000
        // and maxRetries 3 give a 6000 ms timeout.
        this.circuitBreaker = CircuitBreaker.create(SEND_FILES_CIRCUIT_BREAKER,
                vertx,
                        new CircuitBreakerOptions()
                                .setMaxRetries(properties.getMaxRetries())
                                .setTimeout(properties.getDelay() * properties.getMaxRetries()))
                .retryPolicy(
                        RetryPolicy.constantDelay(properties.getDelay())
                );
        this.properties = properties;
    }

    @Override
    public Future<Void> publish(FileInfo fileInfo) {
        // Each attempt, retries included, calls sendFile with a new promise, so the stub is looked
        // up again and the file is sent again from chunk 1.
        return circuitBreaker.execute(
                promise -> sendFile(fileInfo, promise)
        );
    }

    private void sendFile(FileInfo fileInfo, Promise<Void> promise) {
        log.debug("Sending file {} for operationId {}, requestId: {}",
                fileInfo.getFilePath(),
                fileInfo.getHeaders().getOperationId(),
                fileInfo.getHeaders().getId());
        // Prefers the manager named in the request's replyTo header and falls back to discovery's
        // default stub when that one is not found.
        Optional<ManagerServerStub> stub = managerDiscoveryService.get(fileInfo.getHeaders().getReplyTo())
                .or(managerDiscoveryService::get);
        if (stub.isPresent()) {
            Path filePath = Paths.get(fileInfo.getFilePath());
            try {
                if (Files.exists(filePath)) {
                    long fileSize = Files.size(filePath);
                    // divide file by chunks
                    int chunkCount = (int) (fileSize / CHUNK_SIZE + (fileSize % CHUNK_SIZE == 0 ? 0: 1));
                    String fileName = filePath.getFileName().toString();
                    // Shared with the ack handler as the index the server should acknowledge next;
                    // index 1 is a metadata-only message, so data chunks run from 2 to chunkCount
                    // + 1.
                    AtomicLong curChunk = new AtomicLong(1);
                    // The upload worker and the ack handler each await it once per chunk;
                    // whichever arrives first blocks until the other arrives or grpcTimeout
                    // seconds pass.
                    CyclicBarrier cyclicBarrier = new CyclicBarrier(2);
                    // Reused for every read; ByteString.copyFrom copies only the bytesRead prefix,
                    // so bytes left over from an earlier, longer read are not sent.
                    byte[] chunk = new byte[CHUNK_SIZE];
                    ReadStream<FileResponseAck> responseAckReadStream = stub.get().getStub()
                            .uploadAgentFile(fileResponseWriteStream -> {
                                // Runs on a blocking executor because the loop waits on the
                                // barrier and reads the file; its success completes the
                                // circuit-breaker promise and its failure fails it.
                                futureExecutor.tryExecuteBlocking(() -> {
                                    // The first message carries only metadata (name, size,
                                    // chunkCount and request headers) under index 1, with no file
                                    // bytes.
                                    var chunkResponse = FileResponse.newBuilder()
                                            .setChunkIndex(curChunk.get())
                                            .setMetadata(FileMetadata.newBuilder()
                                                    .setName(fileName)
                                                    .setSize(fileSize)
                                                    .setChunkCount(chunkCount)
                                                    .setHeaders(fileInfo.getHeaders())
                                                    .build())
                                            .build();
                                    try(var is = new BufferedInputStream(Files.newInputStream(filePath, StandardOpenOption.READ))) {
                                        // The bound is chunkCount + 1 because of the leading
                                        // metadata message, so a 3-chunk file sends messages 1 to
                                        // 4 and an empty file sends only the metadata message.
                                        while (curChunk.get() <= (chunkCount + 1)) {
                                            log.debug("Sending chunk {}/{} for file {}",
                                                    chunkResponse.getChunkIndex(),
                                                    chunkCount + 1,
                                                    filePath
                                            );
                                            // write chunk to core
                                            fileResponseWriteStream.write(chunkResponse)
                                                    .onFailure(err -> {
                                                        // A failed write fails the attempt and resets the
                                                        // barrier, so a worker already waiting gets a
                                                        // BrokenBarrierException and leaves the loop through
                                                        // the catch.
                                                        promise.fail(err);
                                                        cyclicBarrier.reset();
                                                    });
                                            // waiting ack from core
                                            cyclicBarrier.await(properties.getGrpcTimeout(), TimeUnit.SECONDS);
                                            cyclicBarrier.reset();
                                            // if chunk already received and not the last chunk - prepare new chunk
                                            if ((curChunk.get() != chunkResponse.getChunkIndex())
                                                    && (curChunk.get() <= (chunkCount + 1))) {
                                                // Reached only when the ack handler has moved
                                                // curChunk past the message just sent; after a
                                                // failed ack the indexes still match, so the same
                                                // chunkResponse is written again. After the last
                                                // chunk curChunk is chunkCount + 2, so no read
                                                // happens and the loop ends.
                                                var bytesRead = is.read(chunk, 0, chunk.length);
                                                chunkResponse = FileResponse.newBuilder()
                                                        .setChunkIndex(curChunk.get())
                                                        .setFile(ByteString.copyFrom(chunk, 0, bytesRead))
                                                        .build();
                                            }
                                        }
                                    } catch (InterruptedException e) {
                                        log.error("Current thread was interrupted while waiting for ack from core");
                                        throw new RuntimeException(e);
                                    } catch (Exception e) {
                                        log.error("Exception occurred while sending file {}", e.getMessage(), e);
                                        throw new RuntimeException(e);
                                    }
                                    log.debug("Finished file transfer {}", filePath);
                                    // Closing the client stream tells the server that no more
                                    // chunks follow; this runs only after the last chunk is
                                    // acknowledged.
                                    fileResponseWriteStream.end();
                                })
                                        .onSuccess(result -> promise.complete())
                                        .onFailure(promise::fail);
                            }
                    );
                    // Runs for each ack the server sends: it updates curChunk and then joins the
                    // barrier so the waiting worker can continue.
                    responseAckReadStream.handler(fileResponseAck -> {
                        log.debug("Received ack for chunk {}, current chunk {}",
                                fileResponseAck.getChunkIndex(),
                                curChunk.get()
                        );
                        // An ack for any index other than the one in flight is ignored without
                        // touching the barrier, and the worker keeps waiting for the matching ack.
                        if (fileResponseAck.getChunkIndex() != curChunk.get()) {
                            return;
                        }
                        if (fileResponseAck.getSuccess()) {
                            // if ack success - go to the next chunk
                            curChunk.getAndIncrement();
                        } else {
                            // if fail - resend the same chunk
                            log.debug("Core failed to receive chunk {} due to {}, will resend",
                                    fileResponseAck.getChunkIndex(),
                                    fileResponseAck.getMessage()
                            );
                        }
                        try {
                            // chunk ack processed - proceed
                            cyclicBarrier.await(properties.getGrpcTimeout(), TimeUnit.SECONDS);
                        } catch (InterruptedException | BrokenBarrierException | TimeoutException e) {
                            // The reset breaks the worker's side too, so a timeout here also ends
                            // the upload loop with an exception.
                            cyclicBarrier.reset();
                            throw new RuntimeException(e);
                        }
                    });
                } else {
                    log.error("File {} doesn't exist, skipping send", filePath);
                    // A missing file counts as success, so the circuit breaker does not retry it.
                    promise.complete();
                }
            } catch (Exception e) {
                log.error("Failed to open file {}: {}", filePath, e.getMessage(), e);
                // Errors raised while sizing the file or opening the gRPC stream fail this
                // attempt, which lets the circuit breaker retry.
                promise.fail(e);
            }
        } else {
            log.error(NO_MANAGER_SERVER_AVAILABLE);
            // Having no stub at all also fails the attempt, which the breaker retries after the
            // delay.
            promise.fail(new IllegalStateException(NO_MANAGER_SERVER_AVAILABLE));
        }
    }

    public AdbmGrpcFileUploadPublisherImpl(final CircuitBreaker circuitBreaker,
                                           final ManagerDiscoveryService managerDiscoveryService,
                                           final FutureExecutor futureExecutor,
                                           final SendFilesProperties properties) {
        this.circuitBreaker = circuitBreaker;
        this.managerDiscoveryService = managerDiscoveryService;
        this.futureExecutor = futureExecutor;
        this.properties = properties;
    }

}
