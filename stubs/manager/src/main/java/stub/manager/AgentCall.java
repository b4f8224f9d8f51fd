// Plain stand-in for the manager, used to run the agent on one machine (not the real manager).
// Call mode: one unary call of ADBM.AdbmAgentService, request and reply as JSON (DynamicMessage).
package stub.manager;

import com.google.protobuf.Descriptors;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.util.JsonFormat;
import io.grpc.CallOptions;
import io.grpc.ManagedChannel;
import io.grpc.MethodDescriptor;
import io.grpc.StatusRuntimeException;
import io.grpc.netty.shaded.io.grpc.netty.NettyChannelBuilder;
import io.grpc.protobuf.ProtoUtils;
import io.grpc.stub.ClientCalls;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

final class AgentCall {

    static int run(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: call <rpcName> <request.json> [agentHost:port]");
            return 2;
        }
        // quiet the default DEBUG logging of the libraries: stdout carries only the REPLY/ERROR line
        ((ch.qos.logback.classic.Logger) org.slf4j.LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME))
                .setLevel(ch.qos.logback.classic.Level.WARN);
        String target = args.length > 3 ? args[3]
                : System.getProperty("manager.agent-address",
                  System.getenv().getOrDefault("MANAGER_AGENT_ADDRESS", "localhost:9091"));
        long deadline = Long.getLong("manager.call-deadline-seconds", 120);

        Descriptors.ServiceDescriptor service =
                ADBM.AdbmAgentServiceOuterClass.getDescriptor().findServiceByName("AdbmAgentService");
        Descriptors.MethodDescriptor method = service.findMethodByName(args[1]);
        if (method == null) {
            System.err.println("unknown rpc " + args[1] + "; known: "
                    + service.getMethods().stream().map(Descriptors.MethodDescriptor::getName).toList());
            return 2;
        }
        DynamicMessage.Builder request = DynamicMessage.newBuilder(method.getInputType());
        try {
            JsonFormat.parser().merge(Files.readString(Path.of(args[2])), request);
        } catch (InvalidProtocolBufferException e) {
            System.err.println("bad request JSON for " + method.getInputType().getFullName() + ": " + e.getMessage());
            return 2;
        }

        MethodDescriptor<DynamicMessage, DynamicMessage> grpcMethod =
                MethodDescriptor.<DynamicMessage, DynamicMessage>newBuilder()
                        .setType(MethodDescriptor.MethodType.UNARY)
                        .setFullMethodName(MethodDescriptor.generateFullMethodName(service.getFullName(), method.getName()))
                        .setRequestMarshaller(ProtoUtils.marshaller(DynamicMessage.getDefaultInstance(method.getInputType())))
                        .setResponseMarshaller(ProtoUtils.marshaller(DynamicMessage.getDefaultInstance(method.getOutputType())))
                        .build();

        ManagedChannel channel = NettyChannelBuilder.forTarget(target).usePlaintext()
                .maxInboundMessageSize(Integer.MAX_VALUE).build();
        try {
            DynamicMessage reply = ClientCalls.blockingUnaryCall(channel, grpcMethod,
                    CallOptions.DEFAULT.withDeadlineAfter(deadline, TimeUnit.SECONDS), request.build());
            ManagerStub.out("REPLY " + ManagerService.json(reply));
            return 0;
        } catch (StatusRuntimeException e) {
            ManagerStub.out("ERROR " + e.getStatus().getCode() + " " + e.getStatus().getDescription());
            if (e.getCause() != null) System.err.println("cause: " + e.getCause());
            return 1;
        } finally {
            channel.shutdownNow().awaitTermination(5, TimeUnit.SECONDS);
        }
    }
}
