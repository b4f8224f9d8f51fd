/*
 * The contract for writing one pgbackrest configuration file from a parameter object.
 */
package io.arenadata.adbm.agent.factory;

import io.arenadata.adbm.agent.factory.dto.PgBackRestConfigParameter;

public interface PgBackRestConfigFileGenerator {

    void create(PgBackRestConfigParameter configParameter);
}
