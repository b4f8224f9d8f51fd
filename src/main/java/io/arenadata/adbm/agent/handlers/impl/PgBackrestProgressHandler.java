/*
 * Keeps one periodic pgBackRest progress poll per operation id. A START with a new id creates a
 * Vert.x periodic timer, stores the request, and on each tick asks GetBackupInfoService for
 * progress and publishes non-empty responses. A START for an id already present raises that
 * timer's reference count and merges the new stanzas into the stored request. Any other operation
 * lowers the count and, at zero, cancels the timer and removes both map entries.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.PgBackrestProgressRequest;

import io.arenadata.adbm.agent.configuration.properties.AdbmAgentProperties;
import io.arenadata.adbm.agent.grpc.AdbmGrpcProgressResponsePublisher;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.handlers.ServiceHandler;
import io.arenadata.adbm.agent.service.operation.GetBackupInfoService;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.val;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class PgBackrestProgressHandler implements ServiceHandler<PgBackrestProgressRequest> {
    private static final Logger log = LoggerFactory.getLogger(PgBackrestProgressHandler.class);
    /**
     * The first tick fires after 1000 ms. Later ticks use the configured progressTickDelay in
     * seconds.
     */
    private static final int INITIAL_DELAY = (int) TimeUnit.SECONDS.toMillis(1L);

    private final Vertx vertx;
    private final AdbmAgentProperties adbmAgentProperties;
    private final AdbmGrpcProgressResponsePublisher progressResponsePublisher;
    private final GetBackupInfoService getBackupInfoService;
    /**
     * Both maps are keyed by operation id, and entries are added and removed together.
     */
    private final Map<String, TimerDescriptor> operationTimers = new HashMap<>();
    private final Map<String, PgBackrestProgressRequest> operationRequests = new HashMap<>();

    @Override
    public void handle(Message<PgBackrestProgressRequest> event) {
        val request = event.body();
        val operationId = request.getHeaders().getOperationId();
        if (PgBackrestProgressRequest.ProgressOperation.START.equals(request.getOperation())) {
            if (operationTimers.containsKey(operationId)) {
                operationTimers.get(operationId).getRequestCount().getAndIncrement();
                // Stanzas are appended without deduplication, so a repeated START with the same
                // stanza lists it twice.
                operationRequests.computeIfPresent(operationId, (key, value) ->
                        PgBackrestProgressRequest.newBuilder(value).addAllStanza(request.getStanzaList()).build());
            } else {
                // The callback looks the request up in the map on every tick, so stanzas merged in
                // later are picked up on the next tick.
                long timerId = vertx.setPeriodic(INITIAL_DELAY,
                        TimeUnit.SECONDS.toMillis(adbmAgentProperties.getProgressTickDelay()),
                        id -> getBackupInfoService.executeForProgress(operationRequests.get(operationId))
                                .onSuccess(response -> {
                                    // Responses without any progress entries are not published.
                                    if (response.getProgressCount() > 0) {
                                        progressResponsePublisher.publish(response);
                                    }
                                })
                                .onFailure(ex -> {
                                    log.error("Couldn't get pgbackrest progress: {}", ex.getMessage(), ex);
                                }));
                operationTimers.put(operationId, new TimerDescriptor(timerId));
                operationRequests.put(operationId, request);
            }
        } else {
            // A stop for an unknown id is ignored. With two STARTs the count is 2: the first stop
            // leaves 1 and the timer keeps running, and the second reaches 0 and cancels it.
            if (operationTimers.containsKey(operationId)) {
                val timerDescriptor = operationTimers.get(operationId);
                int requestCount = timerDescriptor.getRequestCount().decrementAndGet();
                if (requestCount <= 0) {
                    vertx.cancelTimer(timerDescriptor.getTimerId());
                    operationTimers.remove(operationId);
                    operationRequests.remove(operationId);
                }
            }
        }
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.PGBACKREST_PROGRESS;
    }

    @Override
    public Logger getLogger() {
        return log;
    }

    @Getter
    @RequiredArgsConstructor
    public static class TimerDescriptor {
        private final long timerId;
        /**
         * Starts at 1 to count the START that created the timer.
         */
        private final AtomicInteger requestCount = new AtomicInteger(1);
    }
}
