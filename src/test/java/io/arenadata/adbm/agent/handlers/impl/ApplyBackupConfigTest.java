/*
 * Applies a pgbackrest configuration for the coordinator and segments 0 and 1, then checks the
 * disk and the reply. The written pgbackrest.conf must equal a resource byte for byte, the
 * temporary config must hold a tmp0-1 section starting with pg1-path, and the config root must
 * hold a symbolic link to the written file. The reply must list three commands that run check.
 */
package io.arenadata.adbm.agent.handlers.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ADBM.agent.ApplyBackupConfigRequest;
import ADBM.agent.BackupLogLevelOption;
import ADBM.agent.LogLevel;
import ADBM.common.AdbmGrpcCommand;
import ADBM.common.AdbmGrpcResponse;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ApplyBackupConfigTest extends PgBackRestTestBase {

    /**
     * At console level warn pgbackrest prints nothing on success: its exit code alone must tell it.
     */
    @Test
    void configOfTheRequestIsWrittenAndItsStanzasAreCreatedAndChecked() throws Exception {
        ApplyBackupConfigRequest.Builder config = config();
        // Only the console log level of the general options changes; everything else from config()
        // is kept.
        agent.applyConfig(config.setHeaders(pgHeaders("apply-config", -1, 0, 1))
                .setGeneralOps(config.getGeneralOps().toBuilder()
                        .setConsoleLogLevel(BackupLogLevelOption.newBuilder().setLogLevel(LogLevel.WARN)))
                .build());

        // A long wait, since the job creates and checks stanzas before it answers.
        AdbmGrpcResponse response = awaitResponse("apply-config", 150);
        assertTrue(response.getSuccess(), response.toString());
        String expected = new String(getClass().getResourceAsStream("/pgbackrest/apply-config.conf").readAllBytes(),
                StandardCharsets.UTF_8);
        assertEquals(expected, Files.readString(CONFIG_DIR.resolve("pgbackrest.conf")));
        assertTrue(Files.readString(CONFIG_DIR.resolve("pgbackrest_temp.conf")).contains("[tmp0-1]\npg1-path="));
        assertEquals(CONFIG_DIR.resolve("pgbackrest.conf"), Files.readSymbolicLink(CONFIG_ROOT.resolve("pgbackrest.conf")));
        // Counts commands containing " check;", which must be three, as many as the segment ids in
        // the headers.
        assertEquals(3, response.getCommandsList().stream()
                .map(AdbmGrpcCommand::getCommand)
                .filter(command -> command.contains(" check;"))
                .collect(Collectors.toList()).size(), response.toString());
    }
}
