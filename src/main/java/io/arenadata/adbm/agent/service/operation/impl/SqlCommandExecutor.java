/*
 * Runs a request's SQL commands in order on one pooled Postgres connection and returns each
 * command's rows as JSON under the "rows" key. execute takes the connection and hands it to
 * executeQuery, which chains one future per command, so each command starts only after the
 * previous one succeeded. Before each command, refreshSqlConnection probes the connection. An
 * optional per-command timeout comes from getSqlResultWithTimeout, and the shared connection is
 * closed once the whole chain ends.
 */
package io.arenadata.adbm.agent.service.operation.impl;

import ADBM.agent.CommandRequest;
import ADBM.agent.CommandType;

import io.arenadata.adbm.agent.service.operation.CommandExecutor;
import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.pgclient.PgPool;
import io.vertx.sqlclient.Query;
import io.vertx.sqlclient.Row;
import io.vertx.sqlclient.SqlConnection;
import io.vertx.sqlclient.SqlResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Slf4j
@Component("sqlCommandExecutor")
public class SqlCommandExecutor implements CommandExecutor {

    /**
     * Key for the per-command row lists in the result JSON, e.g. {"rows": [[{...}], [{...}]]}.
     */
    public static final String ROWS_KEY = "rows";
    private final PgPool pgPool;
    private final Vertx vertx;

    public SqlCommandExecutor(@Qualifier("pgJdbcPool") PgPool pgPool, @Qualifier("coreVertx") Vertx vertx) {
        this.pgPool = pgPool;
        this.vertx = vertx;
    }

    @Override
    public Future<JsonObject> execute(CommandRequest request) {
        // The outer promise is settled only from the callbacks below, so a failed pool checkout
        // and a failed command both reach the caller as the same failed future.
        return Future.<JsonObject>future(promise ->
                pgPool.getConnection()
                        .compose(sqlConnection -> executeQuery(request, sqlConnection))
                        .onSuccess(rows -> {
                            log.debug("SQL commands finished with success");
                            promise.complete(new JsonObject().put(ROWS_KEY, rows));
                        })
                        .onFailure(error -> {
                            log.error("Failed to execute SQL commands {}: {}",
                                    request.getCommandList(),
                                    error.getMessage(), error);
                            promise.fail(error);
                        }));
    }

    private Future<List<List<JsonObject>>> executeQuery(CommandRequest request, SqlConnection sqlConnection) {
        // Starting from a completed future holding an empty list lets every command compose the
        // same way. With no commands, this empty list is returned at once and the connection is
        // still closed.
        Future<List<List<JsonObject>>> root = Future.succeededFuture(new ArrayList<>());
        // Holds the tail of the chain because the lambda below cannot reassign a local variable.
        AtomicReference<Future<List<List<JsonObject>>>> currentFuture = new AtomicReference<>(root);

        // Commands run one after another, each chained on the previous result
        request.getCommandList().forEach(command -> {
            // compose runs its callback only if the previous step succeeded, so the first failing
            // command stops all later ones and its error becomes the chain's result.
            Future<List<List<JsonObject>>> newFuture = currentFuture.get().compose(result -> {
                return refreshSqlConnection(sqlConnection)
                        .compose(con -> {
                            log.debug("Start running SQL command: {}", command);
                            Query<SqlResult<List<Row>>> query = con.query(command)
                                    .collecting(Collectors.toList());
                            Future<SqlResult<List<Row>>> sqlResult;
                            // A timeout of zero or less runs the query without a timer.
                            if (request.getTimeoutMs() > 0) {
                                sqlResult = getSqlResultWithTimeout(query::execute, request.getTimeoutMs());
                            } else {
                                sqlResult = query.execute();
                            }
                            return sqlResult.map(SqlResult::value)
                                    .map(list -> list.stream().map(Row::toJson).collect(Collectors.toList()))
                                    .map(list -> {
                                        // Every step adds to the one list that root started with,
                                        // so commands a then b yield [rowsOfA, rowsOfB] in command
                                        // order.
                                        result.add(list);
                                        return result;
                                    })
                                    .onSuccess(rows -> log.info("SQL command {} finished with success", command))
                                    .onFailure(error -> log.error("Failed to execute SQL command {}: {}",
                                            command,
                                            error.getMessage(), error))
                                    // A connection taken after a failed probe serves this command only.
                                    .onComplete(res -> {
                                        // Only a connection taken by refreshSqlConnection is
                                        // closed here; the shared one stays open for later
                                        // commands.
                                        if (con != sqlConnection) {
                                            con.close();
                                        }
                                    });
                        });
            });
            currentFuture.set(newFuture);
        });
        // The shared connection is closed whether the chain succeeded or failed.
        return currentFuture.get()
                .onComplete(res -> sqlConnection.close());
    }

    @Override
    public CommandType getType() {
        return CommandType.SQL;
    }

    /**
     * Probes with "select 1". If the probe fails, the command goes to a new pool connection
     * instead of failing outright; that connection is closed once the command ends.
     */
    private Future<SqlConnection> refreshSqlConnection(SqlConnection sqlConnection) {
        return sqlConnection.query("select 1")
                .execute()
                .onFailure(ex -> log.debug("Connection status check failed {}, reconnecting once",
                        ex.getMessage(), ex))
                .map(row -> sqlConnection)
                .recover(ex -> pgPool.getConnection());
    }

    /**
     * The timer fails the promise with a TimeoutException after timeoutMs. A result or error
     * arriving first cancels the timer; one arriving later is dropped.
     */
    private Future<SqlResult<List<Row>>> getSqlResultWithTimeout(Supplier<Future<SqlResult<List<Row>>>> supplier,
                                                                 int timeoutMs) {
        return Future.future(promise -> {
            // The timer starts before the query is issued, so the limit covers the whole
            // execution; e.g. timeoutMs 5000 fails the promise 5 s after this line unless the
            // query settles first.
            long timerId = vertx.setTimer(timeoutMs, t -> promise.fail(new TimeoutException("Timeout expired while executing sql command")));
            supplier.get().onSuccess(result -> {
                vertx.cancelTimer(timerId);
                // tryComplete and tryFail leave the promise unchanged if the timer already failed
                // it.
                promise.tryComplete(result);
            }).onFailure(error -> {
                vertx.cancelTimer(timerId);
                promise.tryFail(error);
            });
        });
    }
}
