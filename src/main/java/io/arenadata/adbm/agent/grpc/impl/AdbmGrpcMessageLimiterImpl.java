/*
 * Shrinks an outgoing AdbmGrpcResponse that would exceed the gRPC message limit by replacing its
 * command list with a single placeholder command and writing the original commands to the agent
 * log.
 */
package io.arenadata.adbm.agent.grpc.impl;

import ADBM.common.AdbmGrpcCommand;
import ADBM.common.AdbmGrpcResponse;

import io.arenadata.adbm.agent.configuration.properties.GrpcProperties;
import io.arenadata.adbm.agent.grpc.AdbmGrpcMessageLimiter;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class AdbmGrpcMessageLimiterImpl implements AdbmGrpcMessageLimiter {
  private static final Logger log = LoggerFactory.getLogger(AdbmGrpcMessageLimiterImpl.class);
  /**
   * Fallback limit of 41,943,040 bytes (40 MiB), used when no Netty limit is configured.
   */
  private static final int DEFAULT_MESSAGE_LIMIT_SIZE = 40 * 1024 * 1024;
  private final GrpcProperties grpcProperties;

  @Override
  public AdbmGrpcResponse limitCommands(final AdbmGrpcResponse message) {
    // Uses the Netty server's maxInboundMessageSize when both the properties object and the value
    // are set, and the default otherwise.
    int messageLimit = Optional.ofNullable(grpcProperties.getNettyServerProperties())
      .flatMap(it -> Optional.ofNullable(it.getMaxInboundMessageSize()))
      .orElse(DEFAULT_MESSAGE_LIMIT_SIZE);
    // A message exactly at the limit passes unchanged.
    if (message.getSerializedSize() <= messageLimit) {
      return message;
    }

    AdbmGrpcResponse.Builder builder = message.toBuilder();
    List<AdbmGrpcCommand> commandList = message.getCommandsList();
    // When there are no commands to drop, the copy built below has the same content as the input.
    if(!commandList.isEmpty()) {
      // log the oversized commands and replace them with a placeholder
      log.info("AdbmGrpcResponse.commands is too large for the message limit: ");
      log.info(commandList.toString());
      builder.clearCommands();
      builder.addCommands(AdbmGrpcCommand.newBuilder()
              .setCommand("Commands is logged on the agent's side")
              .build());
    }
    return builder.build();
  }

  public AdbmGrpcMessageLimiterImpl(final GrpcProperties grpcProperties) {
    this.grpcProperties = grpcProperties;
  }

}
