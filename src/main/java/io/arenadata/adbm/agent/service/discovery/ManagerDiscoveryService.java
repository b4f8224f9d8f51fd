/*
 * Declares lookup of manager server stubs: one by default, one by target string, or all of them.
 * It also declares removal by target and an update call.
 */
package io.arenadata.adbm.agent.service.discovery;

import io.arenadata.adbm.agent.dto.ManagerServerStub;

import java.util.Collection;
import java.util.Optional;

public interface ManagerDiscoveryService {

    Optional<ManagerServerStub> get();

    Optional<ManagerServerStub> get(String target);

    Collection<ManagerServerStub> getAll();

    void remove(String target);

    void update();
}
