/*
 * Base class for event-bus handlers that run one agent operation and publish its outcome over
 * gRPC. handle reads the request headers and, when they are present, passes the subclass's
 * supplier to execute, which turns both success and failure into an OperationResponse before
 * publishing it. Subclasses can call cacheIfNeeded to record the request in a per-operationId
 * cache, which rejects a request whose stanzas overlap those already cached for that operationId.
 */
package io.arenadata.adbm.agent.handlers;

import ADBM.agent.GetBackupInfoStanza;
import ADBM.agent.Stanza;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.dao.rocksDb.model.MessageRequest;
import io.arenadata.adbm.agent.dto.OperationResponse;
import io.arenadata.adbm.agent.exception.OperationIsAlreadyRunningException;
import io.arenadata.adbm.agent.grpc.AdbmGrpcResponsePublisher;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.arenadata.adbm.agent.utils.HandleResponseUtil;
import io.arenadata.adbm.common.utils.ProtoUtil;
import io.vertx.core.Future;
import io.vertx.core.eventbus.Message;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractServiceHandler implements ServiceHandler<String> {
  private static final Logger log = LoggerFactory.getLogger(AbstractServiceHandler.class);

  private final AdbmGrpcResponsePublisher publisher;
  protected final CacheMessageService<String, MessageContext<String>> cacheMessageService;

  public AbstractServiceHandler(final AdbmGrpcResponsePublisher publisher,
                                final CacheMessageService<String, MessageContext<String>> cacheMessageService) {
    this.publisher = publisher;
    this.cacheMessageService = cacheMessageService;
  }

  @Override
  public void handle(Message<String> message) {
    // When no headers can be extracted, nothing is executed or published for this message.
    getHeaders(message.headers())
            .ifPresent(headers -> execute(getExecutableFunction(message, headers), headers));
  }

  @Override
  public Logger getLogger() {
    return log;
  }

  protected void execute(Supplier<Future<AdbmGrpcResponse>> function, Headers headers) {
    String operationId = headers.getOperationId();
    // Every outcome is published: a failed future is logged and then replaced by an unsuccessful
    // response that carries errors for the request's segment ids, so the publisher receives one
    // OperationResponse either way.
    function.get()
            .map(response -> {
              String jsonResponse = ProtoUtil.protobufToJson(response);
              log.debug("Operation: {}, with operationId: {} executed successfully with response: {}",
                      getOperation(), operationId, jsonResponse);
              return new OperationResponse(operationId, getOperation(), response);
            })
            .onSuccess(response -> {
              log.trace("Request executed successfully");
            })
            .onFailure(error -> {
              log.error(String.format("Error in executing request: %s; %s", headers, error.getMessage()), error);
            })
            .otherwise(error -> new OperationResponse(operationId, getOperation(), AdbmGrpcResponse.newBuilder()
                    .setSuccess(false)
                    .setHeaders(headers)
                    .addAllError(HandleResponseUtil.getErrors(error, headers.getSegmentIdsList()))
                    .build()))
            .compose(publisher::publish);
  }

  protected abstract Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(Message<String> message, Headers headers);

  protected Future<Void> cacheIfNeeded(Message<String> message, Headers headers, Set<String> stanzaNames) {
    // The cache update runs inside the future's handler, and if updateCacheIfExists throws,
    // promise.complete() is never reached.
    return Future.future(promise -> {
      // Replayed messages skip this step; if their earlier entry is still cached, it would overlap
      // their own stanzas and be reported as already running.
      if (!isFromCache(message)) {
        MessageRequest<String> newMessageRequest = new MessageRequest<>(headers.getId(), message.body(),
                ProtoUtil.protobufToJson(headers), stanzaNames);
        updateCacheIfExists(headers.getOperationId(), newMessageRequest);
      }
      promise.complete();
    });
  }

  protected boolean isFromCache(Message<String> message) {
    // A missing header means false, and Boolean.valueOf returns true only for "true" in any letter
    // case.
    return Optional.ofNullable(message.headers().get(MessageMetadata.IS_FROM_CACHE.getHeader()))
            .map(Boolean::valueOf)
            .orElse(false);
  }

  private void updateCacheIfExists(String operationId, MessageRequest<String> newMessageRequest) {
    Optional<MessageContext<String>> messageContextOpt = cacheMessageService.get(operationId);
    if (messageContextOpt.isPresent()) {
      MessageContext<String> messageContext = messageContextOpt.get();
      // A conflicting request throws before anything is written, so the cached context stays
      // unchanged.
      if (isProcessRunningForStanzas(messageContext, newMessageRequest)) {
        throw new OperationIsAlreadyRunningException(operationId, messageContext.getOperation(), newMessageRequest.getStanzaNames());
      }
      messageContext.getRequests().add(newMessageRequest);
      // The context is put back after the request is added, so the cache holds the updated
      // context.
      cacheMessageService.put(operationId, messageContext);
      log.debug("Added request for cached operationId: {}, operation: {}, request: {}",
              operationId, messageContext.getOperation(), newMessageRequest);
    } else {
      // The first request for an operationId starts a context named after this handler's operation
      // that holds only this request.
      MessageContext<String> newMessage = new MessageContext<>(operationId, getOperation().getName(),
              new HashSet<>(Arrays.asList(newMessageRequest)));
      cacheMessageService.put(operationId, newMessage);
      log.debug("Added new message to cache for operationId: {}, operation: {}, message: {}",
              operationId, newMessage.getOperation(), newMessage);
    }
  }

  private boolean isProcessRunningForStanzas(MessageContext<String> messageContext,
                                             MessageRequest<String> newMessageRequest) {
    // An empty stanza set covers the whole operation, new or cached. It therefore conflicts with
    // any cached context for this operationId, and a cached one with any new request.
    if (newMessageRequest.getStanzaNames().isEmpty()
            || messageContext.getRequests().stream().anyMatch(req -> req.getStanzaNames().isEmpty())) {
      return true;
    }
    // Otherwise a conflict is any stanza name shared by the cached requests and the new one:
    // cached {a, b} and new {b, c} collide on b, while a new {c} would be added.
    return messageContext.getRequests().stream()
            .flatMap(req -> req.getStanzaNames().stream())
            .collect(Collectors.toSet())
            .stream()
            .anyMatch(stanza -> newMessageRequest.getStanzaNames().contains(stanza));
  }

  protected Set<String> getStanzaNames(Collection<Stanza> stanzas) {
    // Duplicate names collapse into one entry in the returned set.
    return stanzas.stream()
            .map(Stanza::getName)
            .collect(Collectors.toSet());
  }

  protected Set<String> getStanzaNamesFromGetBackupInfoRequest(Collection<GetBackupInfoStanza> stanzas) {
    return stanzas.stream()
            .map(GetBackupInfoStanza::getName)
            .collect(Collectors.toSet());
  }
}
