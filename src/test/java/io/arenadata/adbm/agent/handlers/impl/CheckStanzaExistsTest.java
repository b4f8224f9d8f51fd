/*
 * Applies the pgBackRest config, then checks through the agent that the resulting segment 0 stanza
 * exists and that a made-up stanza is reported as missing.
 */
package io.arenadata.adbm.agent.handlers.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ADBM.agent.CheckStanzaExistsRequest;
import ADBM.agent.Stanza;
import ADBM.common.AdbmGrpcResponse;

import org.junit.jupiter.api.Test;

class CheckStanzaExistsTest extends PgBackRestTestBase {

    /**
     * Sends headers for the stanza's own segment, so an error comes back tagged with that segment
     * id.
     */
    private AdbmGrpcResponse check(String operationId, Stanza stanza) {
        agent.checkStanzaExists(CheckStanzaExistsRequest.newBuilder()
                .setHeaders(pgHeaders(operationId, stanza.getSegmentId()))
                .setStanza(stanza)
                .setBackupConfigId(1)
                .build());
        return awaitResponse(operationId, 60);
    }

    @Test
    void createdStanzaExistsAndAnotherDoesNot() {
        applyConfig("check-stanza-apply", "y");
        Stanza seg0 = segmentStanzas().get(0);

        assertTrue(check("check-stanza-seg0", seg0).getSuccess());
        // A copy of seg0 with a new name and segment 5, which applying the config never created.
        AdbmGrpcResponse missing = check("check-stanza-seg5", seg0.toBuilder().setName("seg5-1").setSegmentId(5).build());
        assertFalse(missing.getSuccess());
        // The error carries the requested segment id, 5, so a caller can tell which stanza is
        // missing.
        assertEquals(5, missing.getError(0).getSegmentId());
        assertEquals("No stanza created.", missing.getError(0).getMessage());
    }
}
