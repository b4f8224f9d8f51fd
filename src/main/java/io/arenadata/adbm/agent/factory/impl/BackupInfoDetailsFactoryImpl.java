/*
 * Flattens pgbackrest info responses three levels deep, response then stanza then backup, into one
 * flat list. A missing list at any level is skipped instead of failing, and missing nested
 * sections fall back to 0 or null. The nested configuration class registers two separate instances
 * of this same implementation under two bean names.
 */
package io.arenadata.adbm.agent.factory.impl;

import io.arenadata.adbm.agent.factory.dto.BackupInfoDetailsFactory;
import io.arenadata.adbm.agent.pgbackrest.dto.backupconfig.BackupInfo;
import io.arenadata.adbm.agent.pgbackrest.dto.response.GetBackupInfoResponse;
import io.arenadata.adbm.common.model.response.BackupInfoDetail;
import io.arenadata.adbm.common.utils.Utils;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * One detail per backup of every stanza in the responses. The segment is the one of the request,
 * or read from the stanza name with the prefix when the info was not asked for one stanza.
 */
public class BackupInfoDetailsFactoryImpl implements BackupInfoDetailsFactory {

    @Override
    public List<BackupInfoDetail> create(Collection<GetBackupInfoResponse> responses) {
        // Optional.ofNullable(...).stream() turns a null stanza list into an empty stream, so a
        // response without stanzas adds no details.
        return responses.stream()
                .flatMap(response -> Optional.ofNullable(response.getBackupInfo()).stream()
                        .flatMap(Collection::stream)
                        .flatMap(backupInfo -> getDetails(response, backupInfo)))
                .collect(Collectors.toList());
    }

    private Stream<BackupInfoDetail> getDetails(GetBackupInfoResponse response, BackupInfo backupInfo) {
        // The segment ID is computed once per stanza and shared by all of its backups; when a
        // stanza parameter is present, its segment wins over parsing the name.
        int segmentId = response.getStanzaParam() != null
                ? response.getStanzaParam().getSegmentId()
                : Utils.getSegmentIdFromStanza(response.getStanzaPrefix(), backupInfo.getName());
        // A stanza with a null backup list gives no details, even though its segment ID was
        // already computed.
        return Optional.ofNullable(backupInfo.getBackup()).stream()
                .flatMap(Collection::stream)
                .map(backup -> BackupInfoDetail.builder()
                        .backupName(backup.getLabel())
                        .stanza(backupInfo.getName())
                        .segmentId(segmentId)
                        .type(backup.getType())
                        .prior(backup.getPrior())
                        .startTime(toMillis(backup.getTimestamp() == null ? null : backup.getTimestamp().getStart()))
                        .stopTime(toMillis(backup.getTimestamp() == null ? null : backup.getTimestamp().getStop()))
                        .size(backup.getInfo() == null ? 0 : backup.getInfo().getSize())
                        .repositorySize(backup.getInfo() == null || backup.getInfo().getRepository() == null
                                ? 0 : backup.getInfo().getRepository().getDelta())
                        .walStart(backup.getArchive() == null ? null : backup.getArchive().getStart())
                        .walStop(backup.getArchive() == null ? null : backup.getArchive().getStop())
                        .lsnStart(backup.getLsn() == null ? null : backup.getLsn().getStart())
                        .lsnStop(backup.getLsn() == null ? null : backup.getLsn().getStop())
                        .backupConfigId(backupInfo.getBackupConfigId())
                        .repoHash(backupInfo.getRepoHash())
                        .build());
    }

    /**
     * pgbackrest gives epoch seconds.
     */
    private static long toMillis(String epochSeconds) {
        // Null gives 0. Otherwise the string must be a decimal number of seconds, for example "12"
        // becomes 12000, and a non-numeric value throws NumberFormatException out of create.
        return epochSeconds == null ? 0 : TimeUnit.SECONDS.toMillis(Long.parseLong(epochSeconds));
    }

    /**
     * Both beans are new instances that behave the same; because they are distinct beans, each can
     * be injected by its own qualifier.
     */
    @Configuration
    public static class BackupInfoDetailsFactories {

        @Bean("backupInfoDetailsForGetFactory")
        public BackupInfoDetailsFactory backupInfoDetailsForGetFactory() {
            return new BackupInfoDetailsFactoryImpl();
        }

        @Bean("backupInfoDetailsForCreateFactory")
        public BackupInfoDetailsFactory backupInfoDetailsForCreateFactory() {
            return new BackupInfoDetailsFactoryImpl();
        }
    }
}
