/*
 * Re-detects the host's current roles and publishes them in the instance's registered application
 * metadata. It then replies with the role names as JSON. The read-detect-register sequence runs as
 * one blocking task through FutureExecutor. handle only turns that task's outcome into a reply or
 * a 500 failure, so detection never runs on the calling thread.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.ActualizeRolesResponse;

import com.netflix.appinfo.ApplicationInfoManager;

import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.handlers.ServiceHandler;
import io.arenadata.adbm.agent.service.role.HostRoleDetectionService;
import io.arenadata.adbm.common.model.instance.InstanceMetadataType;
import io.arenadata.adbm.common.model.role.AgentRole;
import io.arenadata.adbm.common.utils.FutureExecutor;
import io.arenadata.adbm.common.utils.ProtoUtil;
import io.vertx.core.Future;
import io.vertx.core.eventbus.Message;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class ActualizeRolesHandler implements ServiceHandler<String> {
    private static final Logger log = LoggerFactory.getLogger(ActualizeRolesHandler.class);
    private final FutureExecutor futureExecutor;
    private final HostRoleDetectionService hostRoleDetectionService;
    private final ApplicationInfoManager applicationInfoManager;

    @Override
    public void handle(Message<String> emptyRequest) {
        // The message body is ignored; receiving any request is enough to trigger actualization.
        actualizeAgentRoles()
                .onSuccess(agentRoles -> {
                    // Enum names are gathered into a set for the protobuf response, which is sent
                    // back serialized as JSON text.
                    String message = ProtoUtil.protobufToJson(ActualizeRolesResponse.newBuilder()
                            .addAllRoles(agentRoles.stream()
                                    .map(Enum::name)
                                    .collect(Collectors.toSet()))
                            .build());
                    emptyRequest.reply(message);
                })
                .onFailure(error -> {
                    log.error(error.getMessage(), error);
                    // Only the root cause message reaches the caller, with code 500; the full
                    // exception is logged just above.
                    emptyRequest.fail(500, ExceptionUtils.getRootCauseMessage(error));
                });
    }

    private Future<Set<AgentRole>> actualizeAgentRoles() {
        return futureExecutor.tryExecuteBlocking(() -> {
            // The metadata map is updated in place and re-registered, which replaces the roles
            // entry. Roles X and Y, for example, are stored as "X, Y".
            Map<String, String> metadata = applicationInfoManager.getInfo().getMetadata();
            // Roles come from the regular detection path, unlike the forced handler, which uses
            // getRolesBeforeForceRestore.
            Set<AgentRole> agentRoles = hostRoleDetectionService.getRoles();
            metadata.put(InstanceMetadataType.SERVER_ROLES.getValue(), agentRoles.stream()
                    .map(Enum::name)
                    .collect(Collectors.joining(", ")));
            applicationInfoManager.registerAppMetadata(metadata);
            log.info("Actualized agent roles. Actual roles: {}", agentRoles);
            return agentRoles;
        });
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.ACTUALIZE_ROLES;
    }

    @Override
    public Logger getLogger() {
        return log;
    }
}
