// Plain stand-in for the manager, used to run the agent on one machine (not the real manager).
// Server mode (default): embedded Eureka server + self-registration + gRPC AdbmManagerService.
// Call mode: "call <rpcName> <request.json> [agentHost:port]" sends one call to an agent.
package stub.manager;

import io.grpc.Server;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.netflix.eureka.server.EnableEurekaServer;
import org.springframework.context.annotation.Bean;

import java.io.IOException;
import java.nio.file.Paths;

@SpringBootApplication
@EnableEurekaServer
public class ManagerStub {

    public static void main(String[] args) throws Exception {
        if (args.length > 0 && args[0].equals("call")) {
            System.exit(AgentCall.run(args));
        }
        SpringApplication.run(ManagerStub.class, args);
    }

    /** Prints one line on stdout (the stand-in's whole "handling" of what agents send). */
    static void out(String line) {
        synchronized (System.out) {
            System.out.println(line);
            System.out.flush();
        }
    }

    @Bean(destroyMethod = "shutdownNow")
    Server grpcServer(@Value("${manager.grpc-port:9090}") int port,
                      @Value("${manager.files-dir:./received-files}") String filesDir,
                      @Value("${manager.max-inbound-message-size:104857600}") int maxInbound) throws IOException {
        Server server = NettyServerBuilder.forPort(port)
                .maxInboundMessageSize(maxInbound)
                .addService(new ManagerService(Paths.get(filesDir)))
                .build()
                .start();
        out("GRPC listening on port " + port + ", files go to " + Paths.get(filesDir).toAbsolutePath().normalize());
        return server;
    }
}
