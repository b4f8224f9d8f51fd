/*
 * Adapts the same service to Vert.x. The client stub turns calls into Vert.x Futures and streams
 * by delegating to the async stub from AdbmManagerServiceGrpc. The server base class lets
 * implementations return Futures for the unary calls and work with a ReadStream/WriteStream pair
 * for the upload. Descriptors are taken from AdbmManagerServiceGrpc, so both bindings share names
 * and marshallers. Incoming calls reach the implementation through this file's own MethodHandlers,
 * which also carry an optional compression name.
 */
package ADBM;

/**
 * <pre>
 * ADBM 서버 (Manager) 에 대한 gRPC 스펙
 * </pre>
 */
public final class VertxAdbmManagerServiceGrpc {

  /**
   * The private constructor leaves only the static members usable.
   */
  private VertxAdbmManagerServiceGrpc() {}

  /**
   * The stub captures the Vert.x context that is current on the calling thread at creation time.
   */
  public static AdbmManagerServiceVertxStub newVertxStub(io.grpc.Channel channel) {
    return new AdbmManagerServiceVertxStub(channel);
  }

  public static final class AdbmManagerServiceVertxStub extends io.grpc.stub.AbstractStub<AdbmManagerServiceVertxStub> {
    /**
     * ctx is passed to every call so that results are delivered through this context. It is fixed
     * when the stub is constructed.
     */
    private final io.vertx.core.impl.ContextInternal ctx;

    /**
     * delegateStub performs the actual gRPC calls; this class only adapts their observers.
     */
    private AdbmManagerServiceGrpc.AdbmManagerServiceStub delegateStub;

    private AdbmManagerServiceVertxStub(io.grpc.Channel channel) {
      super(channel);
      delegateStub = AdbmManagerServiceGrpc.newStub(channel);
      ctx = (io.vertx.core.impl.ContextInternal) io.vertx.core.Vertx.currentContext();
    }

    private AdbmManagerServiceVertxStub(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
      // The delegate is rebuilt with the given options so that deadlines and similar settings
      // reach the real calls. The context is read again here, so a copy uses the context of the
      // thread that made it.
      delegateStub = AdbmManagerServiceGrpc.newStub(channel).build(channel, callOptions);
      ctx = (io.vertx.core.impl.ContextInternal) io.vertx.core.Vertx.currentContext();
    }

    @Override
    protected AdbmManagerServiceVertxStub build(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      return new AdbmManagerServiceVertxStub(channel, callOptions);
    }

    /**
     * <pre>
     * Agent 에서 response 를 전송받기 위한 메소드
     * </pre>
     */
    public io.vertx.core.Future<com.google.protobuf.Empty> sendAgentResponse(ADBM.common.AdbmGrpcResponse request) {
      // oneToOne wraps the delegate's observer-style unary call into a Future completed with the
      // reply or the failure.
      return io.vertx.grpc.stub.ClientCalls.oneToOne(ctx, request, delegateStub::sendAgentResponse);
    }

    /**
     * <pre>
     * Agent 에서 response progress 를 전송받기 위한 메소드
     * </pre>
     */
    public io.vertx.core.Future<com.google.protobuf.Empty> sendAgentProgressResponse(ADBM.common.AdbmGrpcProgressResponse request) {
      return io.vertx.grpc.stub.ClientCalls.oneToOne(ctx, request, delegateStub::sendAgentProgressResponse);
    }

    /**
     * <pre>
     * Agent 에서 파일을 전송받기 위한 메소드, Bi-Directional 로 요청자에게 모든 파일을 정상 수신했는 지 응답한다.
     * </pre>
     */
    public io.vertx.core.streams.ReadStream<ADBM.common.FileResponseAck> uploadAgentFile(io.vertx.core.Handler<io.vertx.core.streams.WriteStream<ADBM.common.FileResponse>> hdlr) {
      // hdlr receives a WriteStream for sending FileResponse messages. The returned ReadStream
      // yields the server's acks.
      return io.vertx.grpc.stub.ClientCalls.manyToMany(ctx, hdlr, delegateStub::uploadAgentFile);
    }

  }

  /**
   * <pre>
   * ADBM 서버 (Manager) 에 대한 gRPC 스펙
   * </pre>
   */
  public static abstract class AdbmManagerServiceVertxImplBase implements io.grpc.BindableService {

    /**
     * compression starts as null and is read only when bindService runs. withCompression must
     * therefore be called before the service is bound.
     */
    private String compression;
    /**
     * Set whether the server will try to use a compressed response.
     *
     * @param compression the compression, e.g {@code gzip}
     */
    public AdbmManagerServiceVertxImplBase withCompression(String compression) {
      this.compression = compression;
      return this;
    }

    /**
     * <pre>
     * Agent 에서 response 를 전송받기 위한 메소드
     * </pre>
     */
    public io.vertx.core.Future<com.google.protobuf.Empty> sendAgentResponse(ADBM.common.AdbmGrpcResponse request) {
      // The default throws a StatusRuntimeException with UNIMPLEMENTED; subclasses override the
      // calls they serve.
      throw new io.grpc.StatusRuntimeException(io.grpc.Status.UNIMPLEMENTED);
    }

    /**
     * <pre>
     * Agent 에서 response progress 를 전송받기 위한 메소드
     * </pre>
     */
    public io.vertx.core.Future<com.google.protobuf.Empty> sendAgentProgressResponse(ADBM.common.AdbmGrpcProgressResponse request) {
      throw new io.grpc.StatusRuntimeException(io.grpc.Status.UNIMPLEMENTED);
    }

    /**
     * <pre>
     * Agent 에서 파일을 전송받기 위한 메소드, Bi-Directional 로 요청자에게 모든 파일을 정상 수신했는 지 응답한다.
     * </pre>
     */
    public void uploadAgentFile(io.vertx.core.streams.ReadStream<ADBM.common.FileResponse> request, io.vertx.core.streams.WriteStream<ADBM.common.FileResponseAck> response) {
      // The default also throws UNIMPLEMENTED. An override reads uploads from request and writes
      // acks to response.
      throw new io.grpc.StatusRuntimeException(io.grpc.Status.UNIMPLEMENTED);
    }

    @Override public final io.grpc.ServerServiceDefinition bindService() {
      // Registration reuses the service and method descriptors from AdbmManagerServiceGrpc, and
      // captures the current compression value in each handler.
      return io.grpc.ServerServiceDefinition.builder(AdbmManagerServiceGrpc.getServiceDescriptor())
              .addMethod(
                  AdbmManagerServiceGrpc.getSendAgentResponseMethod(),
                  io.grpc.stub.ServerCalls.asyncUnaryCall(
                    new MethodHandlers<
                      ADBM.common.AdbmGrpcResponse,
                      com.google.protobuf.Empty>(
                        this, METHODID_SEND_AGENT_RESPONSE, compression)))
              .addMethod(
                  AdbmManagerServiceGrpc.getSendAgentProgressResponseMethod(),
                  io.grpc.stub.ServerCalls.asyncUnaryCall(
                    new MethodHandlers<
                      ADBM.common.AdbmGrpcProgressResponse,
                      com.google.protobuf.Empty>(
                        this, METHODID_SEND_AGENT_PROGRESS_RESPONSE, compression)))
              .addMethod(
                  AdbmManagerServiceGrpc.getUploadAgentFileMethod(),
                  io.grpc.stub.ServerCalls.asyncBidiStreamingCall(
                    new MethodHandlers<
                      ADBM.common.FileResponse,
                      ADBM.common.FileResponseAck>(
                        this, METHODID_UPLOAD_AGENT_FILE, compression)))
              .build();
    }
  }

  /**
   * These ids are private to this file and are used only by its own bindService and
   * MethodHandlers.
   */
  private static final int METHODID_SEND_AGENT_RESPONSE = 0;
  private static final int METHODID_SEND_AGENT_PROGRESS_RESPONSE = 1;
  private static final int METHODID_UPLOAD_AGENT_FILE = 2;

  private static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    /**
     * The handler keeps the implementation, the method id and the compression name fixed at
     * binding time.
     */
    private final AdbmManagerServiceVertxImplBase serviceImpl;
    private final int methodId;
    private final String compression;

    MethodHandlers(AdbmManagerServiceVertxImplBase serviceImpl, int methodId, String compression) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
      this.compression = compression;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // For each unary id, oneToOne calls the implementation's Future-returning method and passes
      // the outcome, with the chosen compression, to responseObserver.
      switch (methodId) {
        case METHODID_SEND_AGENT_RESPONSE:
          io.vertx.grpc.stub.ServerCalls.oneToOne((ADBM.common.AdbmGrpcResponse) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver,
              compression,
              serviceImpl::sendAgentResponse);
          break;
        case METHODID_SEND_AGENT_PROGRESS_RESPONSE:
          io.vertx.grpc.stub.ServerCalls.oneToOne((ADBM.common.AdbmGrpcProgressResponse) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver,
              compression,
              serviceImpl::sendAgentProgressResponse);
          break;
        default:
          throw new AssertionError();
      }
    }

    @Override
    @SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(io.grpc.stub.StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        case METHODID_UPLOAD_AGENT_FILE:
          // manyToMany exposes responseObserver to the implementation as a WriteStream. It returns
          // an observer whose incoming messages feed the ReadStream given to uploadAgentFile.
          return (io.grpc.stub.StreamObserver<Req>) io.vertx.grpc.stub.ServerCalls.manyToMany(
              (io.grpc.stub.StreamObserver<ADBM.common.FileResponseAck>) responseObserver,
              compression,
              serviceImpl::uploadAgentFile);
        default:
          throw new AssertionError();
      }
    }
  }

}
