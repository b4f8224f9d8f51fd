/*
 * Defines the client and server bindings for the gRPC service "ADBM.AdbmManagerService". It has
 * three calls: two unary calls that take an agent response or progress message and return Empty,
 * and one bidirectional stream of FileResponse messages answered by FileResponseAck messages.
 * Method descriptors are built lazily and cached in volatile static fields, and the service
 * descriptor, every stub and the server binding all read them through their getters, so every side
 * agrees on names and marshallers. Clients get async, blocking or future stubs from the factory
 * methods. Servers implement AsyncService or extend the base class, and bindService routes each
 * incoming call to the implementation through MethodHandlers, keyed by an integer method id.
 */
package ADBM;

/**
 * <pre>
 * ADBM 서버 (Manager) 에 대한 gRPC 스펙
 * </pre>
 */
@io.grpc.stub.annotations.GrpcGenerated
@SuppressWarnings("all")
public final class AdbmManagerServiceGrpc {

  /**
   * The private constructor blocks instantiation, so the class is used only through its static
   * members.
   */
  private AdbmManagerServiceGrpc() {}

  /**
   * The full method name is this value, a slash and the method name, for example
   * "ADBM.AdbmManagerService/sendAgentResponse". It must match the service name the peer uses, or
   * calls will not be routed.
   */
  public static final java.lang.String SERVICE_NAME = "ADBM.AdbmManagerService";

  // Static method descriptors that strictly reflect the proto.
  private static volatile io.grpc.MethodDescriptor<ADBM.common.AdbmGrpcResponse,
      com.google.protobuf.Empty> getSendAgentResponseMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "sendAgentResponse",
      requestType = ADBM.common.AdbmGrpcResponse.class,
      responseType = com.google.protobuf.Empty.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<ADBM.common.AdbmGrpcResponse,
      com.google.protobuf.Empty> getSendAgentResponseMethod() {
    io.grpc.MethodDescriptor<ADBM.common.AdbmGrpcResponse, com.google.protobuf.Empty> getSendAgentResponseMethod;
    // This is double-checked locking. The volatile field is read into a local once, and the lock
    // is taken only while it is still null. The check is repeated under the lock, so callers
    // racing on first use still build and publish a single descriptor.
    if ((getSendAgentResponseMethod = AdbmManagerServiceGrpc.getSendAgentResponseMethod) == null) {
      synchronized (AdbmManagerServiceGrpc.class) {
        if ((getSendAgentResponseMethod = AdbmManagerServiceGrpc.getSendAgentResponseMethod) == null) {
          // The descriptor pairs the full name with protobuf marshallers created from the default
          // instances of the request and response types. It also attaches a schema supplier that
          // resolves the proto method by name only when it is asked for.
          AdbmManagerServiceGrpc.getSendAgentResponseMethod = getSendAgentResponseMethod =
              io.grpc.MethodDescriptor.<ADBM.common.AdbmGrpcResponse, com.google.protobuf.Empty>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "sendAgentResponse"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ADBM.common.AdbmGrpcResponse.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.google.protobuf.Empty.getDefaultInstance()))
              .setSchemaDescriptor(new AdbmManagerServiceMethodDescriptorSupplier("sendAgentResponse"))
              .build();
        }
      }
    }
    // This returns the local copy rather than reading the volatile field again, so the fast path
    // costs one volatile read.
    return getSendAgentResponseMethod;
  }

  private static volatile io.grpc.MethodDescriptor<ADBM.common.AdbmGrpcProgressResponse,
      com.google.protobuf.Empty> getSendAgentProgressResponseMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "sendAgentProgressResponse",
      requestType = ADBM.common.AdbmGrpcProgressResponse.class,
      responseType = com.google.protobuf.Empty.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<ADBM.common.AdbmGrpcProgressResponse,
      com.google.protobuf.Empty> getSendAgentProgressResponseMethod() {
    io.grpc.MethodDescriptor<ADBM.common.AdbmGrpcProgressResponse, com.google.protobuf.Empty> getSendAgentProgressResponseMethod;
    // This uses the same lazy, locked initialisation as sendAgentResponse. The Empty response type
    // means the caller only learns whether the call succeeded.
    if ((getSendAgentProgressResponseMethod = AdbmManagerServiceGrpc.getSendAgentProgressResponseMethod) == null) {
      synchronized (AdbmManagerServiceGrpc.class) {
        if ((getSendAgentProgressResponseMethod = AdbmManagerServiceGrpc.getSendAgentProgressResponseMethod) == null) {
          AdbmManagerServiceGrpc.getSendAgentProgressResponseMethod = getSendAgentProgressResponseMethod =
              io.grpc.MethodDescriptor.<ADBM.common.AdbmGrpcProgressResponse, com.google.protobuf.Empty>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "sendAgentProgressResponse"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ADBM.common.AdbmGrpcProgressResponse.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.google.protobuf.Empty.getDefaultInstance()))
              .setSchemaDescriptor(new AdbmManagerServiceMethodDescriptorSupplier("sendAgentProgressResponse"))
              .build();
        }
      }
    }
    return getSendAgentProgressResponseMethod;
  }

  private static volatile io.grpc.MethodDescriptor<ADBM.common.FileResponse,
      ADBM.common.FileResponseAck> getUploadAgentFileMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "uploadAgentFile",
      requestType = ADBM.common.FileResponse.class,
      responseType = ADBM.common.FileResponseAck.class,
      methodType = io.grpc.MethodDescriptor.MethodType.BIDI_STREAMING)
  public static io.grpc.MethodDescriptor<ADBM.common.FileResponse,
      ADBM.common.FileResponseAck> getUploadAgentFileMethod() {
    io.grpc.MethodDescriptor<ADBM.common.FileResponse, ADBM.common.FileResponseAck> getUploadAgentFileMethod;
    if ((getUploadAgentFileMethod = AdbmManagerServiceGrpc.getUploadAgentFileMethod) == null) {
      synchronized (AdbmManagerServiceGrpc.class) {
        if ((getUploadAgentFileMethod = AdbmManagerServiceGrpc.getUploadAgentFileMethod) == null) {
          // The descriptor is typed BIDI_STREAMING, so each side may send any number of messages
          // on one call. This matches the asyncBidiStreamingCall handler registered for it in
          // bindService.
          AdbmManagerServiceGrpc.getUploadAgentFileMethod = getUploadAgentFileMethod =
              io.grpc.MethodDescriptor.<ADBM.common.FileResponse, ADBM.common.FileResponseAck>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.BIDI_STREAMING)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "uploadAgentFile"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ADBM.common.FileResponse.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ADBM.common.FileResponseAck.getDefaultInstance()))
              .setSchemaDescriptor(new AdbmManagerServiceMethodDescriptorSupplier("uploadAgentFile"))
              .build();
        }
      }
    }
    return getUploadAgentFileMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static AdbmManagerServiceStub newStub(io.grpc.Channel channel) {
    // The factory lets AbstractStub create the first stub and later copies when call options such
    // as a deadline change.
    io.grpc.stub.AbstractStub.StubFactory<AdbmManagerServiceStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<AdbmManagerServiceStub>() {
        @java.lang.Override
        public AdbmManagerServiceStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new AdbmManagerServiceStub(channel, callOptions);
        }
      };
    return AdbmManagerServiceStub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static AdbmManagerServiceBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    // The blocking stub exposes only the two unary calls. The bidirectional upload cannot be run
    // as a single blocking call, so it is reached through the async stub.
    io.grpc.stub.AbstractStub.StubFactory<AdbmManagerServiceBlockingStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<AdbmManagerServiceBlockingStub>() {
        @java.lang.Override
        public AdbmManagerServiceBlockingStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new AdbmManagerServiceBlockingStub(channel, callOptions);
        }
      };
    return AdbmManagerServiceBlockingStub.newStub(factory, channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static AdbmManagerServiceFutureStub newFutureStub(
      io.grpc.Channel channel) {
    // The future stub also exposes only the two unary calls, because a ListenableFuture carries
    // exactly one response.
    io.grpc.stub.AbstractStub.StubFactory<AdbmManagerServiceFutureStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<AdbmManagerServiceFutureStub>() {
        @java.lang.Override
        public AdbmManagerServiceFutureStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new AdbmManagerServiceFutureStub(channel, callOptions);
        }
      };
    return AdbmManagerServiceFutureStub.newStub(factory, channel);
  }

  /**
   * <pre>
   * ADBM 서버 (Manager) 에 대한 gRPC 스펙
   * </pre>
   */
  public interface AsyncService {

    /**
     * <pre>
     * Agent 에서 response 를 전송받기 위한 메소드
     * </pre>
     */
    default void sendAgentResponse(ADBM.common.AdbmGrpcResponse request,
        io.grpc.stub.StreamObserver<com.google.protobuf.Empty> responseObserver) {
      // By default the call is answered with an UNIMPLEMENTED status. An implementation therefore
      // only needs to override the calls it actually serves.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getSendAgentResponseMethod(), responseObserver);
    }

    /**
     * <pre>
     * Agent 에서 response progress 를 전송받기 위한 메소드
     * </pre>
     */
    default void sendAgentProgressResponse(ADBM.common.AdbmGrpcProgressResponse request,
        io.grpc.stub.StreamObserver<com.google.protobuf.Empty> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getSendAgentProgressResponseMethod(), responseObserver);
    }

    /**
     * <pre>
     * Agent 에서 파일을 전송받기 위한 메소드, Bi-Directional 로 요청자에게 모든 파일을 정상 수신했는 지 응답한다.
     * </pre>
     */
    default io.grpc.stub.StreamObserver<ADBM.common.FileResponse> uploadAgentFile(
        io.grpc.stub.StreamObserver<ADBM.common.FileResponseAck> responseObserver) {
      // By default the caller receives an UNIMPLEMENTED status, and the returned observer ignores
      // any FileResponse messages the client has already sent.
      return io.grpc.stub.ServerCalls.asyncUnimplementedStreamingCall(getUploadAgentFileMethod(), responseObserver);
    }
  }

  /**
   * Base class for the server implementation of the service AdbmManagerService.
   * <pre>
   * ADBM 서버 (Manager) 에 대한 gRPC 스펙
   * </pre>
   */
  public static abstract class AdbmManagerServiceImplBase
      implements io.grpc.BindableService, AsyncService {

    /**
     * This method is final, so every subclass is bound through the static bindService with itself
     * as the implementation.
     */
    @java.lang.Override public final io.grpc.ServerServiceDefinition bindService() {
      return AdbmManagerServiceGrpc.bindService(this);
    }
  }

  /**
   * A stub to allow clients to do asynchronous rpc calls to service AdbmManagerService.
   * <pre>
   * ADBM 서버 (Manager) 에 대한 gRPC 스펙
   * </pre>
   */
  public static final class AdbmManagerServiceStub
      extends io.grpc.stub.AbstractAsyncStub<AdbmManagerServiceStub> {
    /**
     * The constructor is private; instances come from newStub or from build when options are
     * changed.
     */
    private AdbmManagerServiceStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * AbstractStub calls this when a with-method needs a copy with new call options, so the copy
     * keeps the concrete stub type.
     */
    @java.lang.Override
    protected AdbmManagerServiceStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new AdbmManagerServiceStub(channel, callOptions);
    }

    /**
     * <pre>
     * Agent 에서 response 를 전송받기 위한 메소드
     * </pre>
     */
    public void sendAgentResponse(ADBM.common.AdbmGrpcResponse request,
        io.grpc.stub.StreamObserver<com.google.protobuf.Empty> responseObserver) {
      // Each invocation opens a new ClientCall with the stub's current call options. The single
      // Empty reply, or the error, is delivered to responseObserver.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getSendAgentResponseMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * Agent 에서 response progress 를 전송받기 위한 메소드
     * </pre>
     */
    public void sendAgentProgressResponse(ADBM.common.AdbmGrpcProgressResponse request,
        io.grpc.stub.StreamObserver<com.google.protobuf.Empty> responseObserver) {
      // This works like sendAgentResponse: a fresh call per invocation, with the result going to
      // the observer.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getSendAgentProgressResponseMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * Agent 에서 파일을 전송받기 위한 메소드, Bi-Directional 로 요청자에게 모든 파일을 정상 수신했는 지 응답한다.
     * </pre>
     */
    public io.grpc.stub.StreamObserver<ADBM.common.FileResponse> uploadAgentFile(
        io.grpc.stub.StreamObserver<ADBM.common.FileResponseAck> responseObserver) {
      // The returned observer is the caller's sending side for FileResponse messages, and its
      // onCompleted ends the client half. Acks from the server arrive on responseObserver
      // independently.
      return io.grpc.stub.ClientCalls.asyncBidiStreamingCall(
          getChannel().newCall(getUploadAgentFileMethod(), getCallOptions()), responseObserver);
    }
  }

  /**
   * A stub to allow clients to do synchronous rpc calls to service AdbmManagerService.
   * <pre>
   * ADBM 서버 (Manager) 에 대한 gRPC 스펙
   * </pre>
   */
  public static final class AdbmManagerServiceBlockingStub
      extends io.grpc.stub.AbstractBlockingStub<AdbmManagerServiceBlockingStub> {
    private AdbmManagerServiceBlockingStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected AdbmManagerServiceBlockingStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new AdbmManagerServiceBlockingStub(channel, callOptions);
    }

    /**
     * <pre>
     * Agent 에서 response 를 전송받기 위한 메소드
     * </pre>
     */
    public com.google.protobuf.Empty sendAgentResponse(ADBM.common.AdbmGrpcResponse request) {
      // The calling thread waits until the server replies; a failed call surfaces as a
      // StatusRuntimeException.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getSendAgentResponseMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * Agent 에서 response progress 를 전송받기 위한 메소드
     * </pre>
     */
    public com.google.protobuf.Empty sendAgentProgressResponse(ADBM.common.AdbmGrpcProgressResponse request) {
      // This blocks like sendAgentResponse and returns Empty on success.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getSendAgentProgressResponseMethod(), getCallOptions(), request);
    }
  }

  /**
   * A stub to allow clients to do ListenableFuture-style rpc calls to service AdbmManagerService.
   * <pre>
   * ADBM 서버 (Manager) 에 대한 gRPC 스펙
   * </pre>
   */
  public static final class AdbmManagerServiceFutureStub
      extends io.grpc.stub.AbstractFutureStub<AdbmManagerServiceFutureStub> {
    private AdbmManagerServiceFutureStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected AdbmManagerServiceFutureStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new AdbmManagerServiceFutureStub(channel, callOptions);
    }

    /**
     * <pre>
     * Agent 에서 response 를 전송받기 위한 메소드
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<com.google.protobuf.Empty> sendAgentResponse(
        ADBM.common.AdbmGrpcResponse request) {
      // The returned future completes with Empty, or fails with the call's status.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getSendAgentResponseMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     * Agent 에서 response progress 를 전송받기 위한 메소드
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<com.google.protobuf.Empty> sendAgentProgressResponse(
        ADBM.common.AdbmGrpcProgressResponse request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getSendAgentProgressResponseMethod(), getCallOptions()), request);
    }
  }

  /**
   * These ids are the switch keys in MethodHandlers. Each must stay distinct and be paired in
   * bindService with the descriptor whose request and response types the casts assume.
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
     * serviceImpl is the implementation that calls are forwarded to; methodId selects which of its
     * methods each handler instance calls.
     */
    private final AsyncService serviceImpl;
    private final int methodId;

    MethodHandlers(AsyncService serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // This is the unary dispatch path. The casts rely on bindService pairing each id with a
      // descriptor of exactly these types. The upload id lands in default, because streaming calls
      // enter through the other invoke.
      switch (methodId) {
        case METHODID_SEND_AGENT_RESPONSE:
          serviceImpl.sendAgentResponse((ADBM.common.AdbmGrpcResponse) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver);
          break;
        case METHODID_SEND_AGENT_PROGRESS_RESPONSE:
          serviceImpl.sendAgentProgressResponse((ADBM.common.AdbmGrpcProgressResponse) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver);
          break;
        default:
          throw new AssertionError();
      }
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // This is the streaming dispatch path. It returns the implementation's request observer,
      // into which the runtime feeds each incoming FileResponse; any other id is an
      // AssertionError.
      switch (methodId) {
        case METHODID_UPLOAD_AGENT_FILE:
          return (io.grpc.stub.StreamObserver<Req>) serviceImpl.uploadAgentFile(
              (io.grpc.stub.StreamObserver<ADBM.common.FileResponseAck>) responseObserver);
        default:
          throw new AssertionError();
      }
    }
  }

  /**
   * The three methods are registered under the service descriptor, each wrapped in the handler
   * kind that matches its descriptor type. It accepts any AsyncService, not only subclasses of
   * AdbmManagerServiceImplBase.
   */
  public static final io.grpc.ServerServiceDefinition bindService(AsyncService service) {
    return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
        .addMethod(
          getSendAgentResponseMethod(),
          io.grpc.stub.ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              ADBM.common.AdbmGrpcResponse,
              com.google.protobuf.Empty>(
                service, METHODID_SEND_AGENT_RESPONSE)))
        .addMethod(
          getSendAgentProgressResponseMethod(),
          io.grpc.stub.ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              ADBM.common.AdbmGrpcProgressResponse,
              com.google.protobuf.Empty>(
                service, METHODID_SEND_AGENT_PROGRESS_RESPONSE)))
        .addMethod(
          getUploadAgentFileMethod(),
          io.grpc.stub.ServerCalls.asyncBidiStreamingCall(
            new MethodHandlers<
              ADBM.common.FileResponse,
              ADBM.common.FileResponseAck>(
                service, METHODID_UPLOAD_AGENT_FILE)))
        .build();
  }

  /**
   * These suppliers expose the proto file, service and method descriptors attached to the gRPC
   * descriptors. The file descriptor comes from AdbmManageService as the name stands.
   */
  private static abstract class AdbmManagerServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoFileDescriptorSupplier, io.grpc.protobuf.ProtoServiceDescriptorSupplier {
    AdbmManagerServiceBaseDescriptorSupplier() {}

    @java.lang.Override
    public com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
      return ADBM.AdbmManageService.getDescriptor();
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.ServiceDescriptor getServiceDescriptor() {
      // The lookup uses the simple service name within the file.
      return getFileDescriptor().findServiceByName("AdbmManagerService");
    }
  }

  /**
   * This supplier is attached to the service descriptor built in getServiceDescriptor.
   */
  private static final class AdbmManagerServiceFileDescriptorSupplier
      extends AdbmManagerServiceBaseDescriptorSupplier {
    AdbmManagerServiceFileDescriptorSupplier() {}
  }

  /**
   * One instance is created per method descriptor, carrying that method's name.
   */
  private static final class AdbmManagerServiceMethodDescriptorSupplier
      extends AdbmManagerServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoMethodDescriptorSupplier {
    private final java.lang.String methodName;

    AdbmManagerServiceMethodDescriptorSupplier(java.lang.String methodName) {
      this.methodName = methodName;
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.MethodDescriptor getMethodDescriptor() {
      // The method is looked up by name on each call rather than cached.
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  /**
   * The service descriptor is cached with the same volatile, lazily built pattern as the method
   * descriptors.
   */
  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    // The builder calls the three method getters while holding the class lock. Those getters lock
    // the same class, and because Java monitors are reentrant this does not deadlock.
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      synchronized (AdbmManagerServiceGrpc.class) {
        result = serviceDescriptor;
        if (result == null) {
          serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new AdbmManagerServiceFileDescriptorSupplier())
              .addMethod(getSendAgentResponseMethod())
              .addMethod(getSendAgentProgressResponseMethod())
              .addMethod(getUploadAgentFileMethod())
              .build();
        }
      }
    }
    return result;
  }
}
