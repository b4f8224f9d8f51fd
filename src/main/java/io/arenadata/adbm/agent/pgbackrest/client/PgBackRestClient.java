/*
 * Declares the operations an agent can run against pgbackrest, one method per command, each taking
 * its own request type and returning its own response type. The two verify methods are overloads,
 * so the request type passed in decides which one is called.
 */
package io.arenadata.adbm.agent.pgbackrest.client;

import io.arenadata.adbm.agent.pgbackrest.dto.request.CheckStanzaRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.request.CleanupBackupRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.request.CreateStanzaRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.request.GetBackupInfoRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.request.ResumeBackupRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.request.StanzaDeleteRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.request.StartBackupRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.request.StartRestoreRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.request.TerminateRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.request.VerifyBackupRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.request.VerifyRestorePointRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.response.BaseResponse;
import io.arenadata.adbm.agent.pgbackrest.dto.response.CheckStanzaResponse;
import io.arenadata.adbm.agent.pgbackrest.dto.response.CleanupBackupResponse;
import io.arenadata.adbm.agent.pgbackrest.dto.response.CreateStanzaResponse;
import io.arenadata.adbm.agent.pgbackrest.dto.response.GetBackupInfoResponse;
import io.arenadata.adbm.agent.pgbackrest.dto.response.ResumeBackupResponse;
import io.arenadata.adbm.agent.pgbackrest.dto.response.StartBackupResponse;
import io.arenadata.adbm.agent.pgbackrest.dto.response.StartRestoreResponse;
import io.arenadata.adbm.agent.pgbackrest.dto.response.TerminateResponse;
import io.arenadata.adbm.agent.pgbackrest.dto.response.VerifyBackupResponse;
import io.arenadata.adbm.agent.pgbackrest.dto.response.VerifyRestorePointResponse;

public interface PgBackRestClient {
    CreateStanzaResponse createStanza(CreateStanzaRequest request);

    CheckStanzaResponse checkStanza(CheckStanzaRequest request);

    StartBackupResponse backup(StartBackupRequest request);

    /**
     * stop is paired with TerminateRequest and start with ResumeBackupRequest, so start does not
     * begin a new backup; a new backup is requested through backup.
     */
    TerminateResponse stop(TerminateRequest request);

    ResumeBackupResponse start(ResumeBackupRequest request);

    GetBackupInfoResponse info(GetBackupInfoRequest request);

    StartRestoreResponse restore(StartRestoreRequest request);

    CleanupBackupResponse expire(CleanupBackupRequest request);

    /**
     * Overloaded with the next method, and Java picks between them by the argument's static type,
     * so passing a literal null needs a cast to compile.
     */
    VerifyRestorePointResponse verify(VerifyRestorePointRequest request);

    VerifyBackupResponse verify(VerifyBackupRequest request);

    /**
     * Returns the generic BaseResponse, where every other operation has a response type of its
     * own.
     */
    BaseResponse stanzaDelete(StanzaDeleteRequest request);
}
