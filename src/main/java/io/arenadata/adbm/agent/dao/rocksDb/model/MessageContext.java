package io.arenadata.adbm.agent.dao.rocksDb.model;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The requests of one operation in flight; operation is the event-bus address they go to.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MessageContext<T> {
    private String operationId;
    private String operation;
    private Set<MessageRequest<T>> requests;
}
