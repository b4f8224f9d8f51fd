/*
 * Declares an asynchronous listing of the cluster's databases.
 */
package io.arenadata.adbm.agent.service.operation;

import ADBM.agent.GetDatabasesResponse;

import io.vertx.core.Future;

public interface DatabaseService {

    Future<GetDatabasesResponse> list();
}
