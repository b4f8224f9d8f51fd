/*
 * Checks the agent and manager gRPC descriptors against the generated message classes. The agent
 * service must list 42 methods both in the outer class's file descriptor and in the generated gRPC
 * stub, and startBackup and uploadAgentFile must take the generated StartBackupRequest and
 * FileResponse types.
 */
package ADBM;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import ADBM.agent.StartBackupRequest;
import ADBM.common.FileResponse;
import com.google.protobuf.Descriptors.ServiceDescriptor;
import org.junit.jupiter.api.Test;

/**
 * The committed service descriptors must link against the model generated from src/main/proto.
 */
class ServiceDescriptorTest {

    @Test
    void agentAndManagerServicesResolveToGeneratedModel() {
        ServiceDescriptor agent = AdbmAgentServiceOuterClass.getDescriptor().findServiceByName("AdbmAgentService");
        assertEquals(42, agent.getMethods().size());
        // assertSame demands the identical descriptor object, so a separately built descriptor
        // with equal content would fail.
        assertSame(StartBackupRequest.getDescriptor(), agent.findMethodByName("startBackup").getInputType());
        assertEquals(42, AdbmAgentServiceGrpc.getServiceDescriptor().getMethods().size());

        ServiceDescriptor manager = AdbmManageService.getDescriptor().findServiceByName("AdbmManagerService");
        assertSame(FileResponse.getDescriptor(), manager.findMethodByName("uploadAgentFile").getInputType());
    }
}
