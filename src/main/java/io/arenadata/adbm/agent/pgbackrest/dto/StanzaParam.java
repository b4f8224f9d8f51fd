/*
 * Immutable value pairing a stanza name with a segment id; Lombok makes equality and hashing use
 * both fields.
 */
package io.arenadata.adbm.agent.pgbackrest.dto;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@EqualsAndHashCode
@AllArgsConstructor
public class StanzaParam {
    private final String stanza;
    private final int segmentId;
}
