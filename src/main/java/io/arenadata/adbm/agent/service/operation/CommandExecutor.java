/*
 * Runs a CommandRequest asynchronously to a JSON result; getType names the CommandType it handles.
 */
package io.arenadata.adbm.agent.service.operation;

import ADBM.agent.CommandRequest;
import ADBM.agent.CommandType;

import io.vertx.core.Future;
import io.vertx.core.json.JsonObject;

public interface CommandExecutor {

    Future<JsonObject> execute(CommandRequest request);

    CommandType getType();
}
