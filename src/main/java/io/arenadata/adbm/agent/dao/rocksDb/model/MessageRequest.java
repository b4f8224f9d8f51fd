/*
 * Holds a request id, a body of any type, headers as a string and a set of stanza names, with
 * Lombok-generated accessors and constructors.
 */
package io.arenadata.adbm.agent.dao.rocksDb.model;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class MessageRequest<T> {
    private String requestId;
    private T body;
    private String headers;
    private Set<String> stanzaNames;
}
