// Plain stand-in for the manager, used to run the agent on one machine (not the real manager).
// Prints every response / progress message as one JSON line and stores uploaded files.
package stub.manager;

import ADBM.AdbmManagerServiceGrpc;
import ADBM.common.AdbmGrpcProgressResponse;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.FileResponse;
import ADBM.common.FileResponseAck;
import com.google.protobuf.Empty;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.util.JsonFormat;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

class ManagerService extends AdbmManagerServiceGrpc.AdbmManagerServiceImplBase {

    private static final JsonFormat.Printer JSON = JsonFormat.printer().omittingInsignificantWhitespace();
    private final Path filesDir;

    ManagerService(Path filesDir) {
        this.filesDir = filesDir;
    }

    static String json(MessageOrBuilder m) {
        try {
            return JSON.print(m);
        } catch (Exception e) {
            return "\"unprintable: " + e + "\"";
        }
    }

    @Override
    public void sendAgentResponse(AdbmGrpcResponse request, StreamObserver<Empty> reply) {
        ManagerStub.out("RESPONSE " + json(request));
        reply.onNext(Empty.getDefaultInstance());
        reply.onCompleted();
    }

    @Override
    public void sendAgentProgressResponse(AdbmGrpcProgressResponse request, StreamObserver<Empty> reply) {
        ManagerStub.out("PROGRESS " + json(request));
        reply.onNext(Empty.getDefaultInstance());
        reply.onCompleted();
    }

    @Override
    public StreamObserver<FileResponse> uploadAgentFile(StreamObserver<FileResponseAck> acks) {
        return new StreamObserver<FileResponse>() {
            Path path;
            OutputStream file;
            long bytes;

            @Override
            public void onNext(FileResponse msg) {
                long chunkIndex = msg.getChunkIndex();
                String error = null;
                try {
                    if (msg.hasMetadata()) {
                        close();
                        String op = msg.getMetadata().getHeaders().getOperationId();
                        String name = Path.of(msg.getMetadata().getName()).getFileName().toString();
                        path = filesDir.resolve(op.isEmpty() ? "no-op" : Path.of(op).getFileName().toString()).resolve(name);
                        Files.createDirectories(path.getParent());
                        file = Files.newOutputStream(path); // create or truncate
                        bytes = 0;
                    } else if (file == null) {
                        error = "no metadata message before chunk " + chunkIndex;
                    }
                    if (error == null && !msg.getFile().isEmpty()) {
                        msg.getFile().writeTo(file);
                        bytes += msg.getFile().size();
                    }
                } catch (IOException e) {
                    error = e.toString();
                }
                FileResponseAck.Builder ack = FileResponseAck.newBuilder().setChunkIndex(chunkIndex).setSuccess(error == null);
                if (error != null) {
                    ManagerStub.out("FILE-ERROR " + path + " chunk " + chunkIndex + ": " + error);
                    ack.setMessage(error);
                }
                acks.onNext(ack.build());
            }

            @Override
            public void onError(Throwable t) {
                close();
                ManagerStub.out("FILE-ERROR " + path + " " + bytes + " " + t);
            }

            @Override
            public void onCompleted() {
                close();
                acks.onCompleted();
                ManagerStub.out("FILE " + (path == null ? "-" : path.toAbsolutePath().normalize()) + " " + bytes);
            }

            private void close() {
                try {
                    if (file != null) file.close();
                } catch (IOException e) {
                    ManagerStub.out("FILE-ERROR " + path + " close: " + e);
                }
                file = null;
            }
        };
    }
}
