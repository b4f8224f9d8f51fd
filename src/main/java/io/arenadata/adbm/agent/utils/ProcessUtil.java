package io.arenadata.adbm.agent.utils;

import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcess;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcessContext;

import lombok.experimental.UtilityClass;

/**
 * A pgbackrest process is known by its operation, command type and stanza, both before it starts
 * (context) and while it runs.
 */
@UtilityClass
public class ProcessUtil {

    public static String getProcessKey(PgBackRestProcessContext processContext) {
        return getProcessKey(processContext.getOperationId(), processContext.getCommandType().name(),
                processContext.getStanza());
    }

    public static String getProcessKey(PgBackRestProcess process) {
        return getProcessKey(process.getOperationId(), process.getCommandType().name(), process.getStanza());
    }

    private static String getProcessKey(String operationId, String commandType, String stanza) {
        return operationId + ":" + commandType + ":" + stanza;
    }
}
