/*
 * Builds and exposes the protobuf file descriptor for the manager-side service definition, in the
 * same way as the agent descriptor class but with two dependencies. Both registerAllExtensions
 * overloads end in an empty body, so they register nothing.
 */
package ADBM;

public final class AdbmManageService {
  private AdbmManageService() {}
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }

  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistry registry) {
    // The cast is required; without it this call resolves to itself and recurses.
    registerAllExtensions(
        (com.google.protobuf.ExtensionRegistryLite) registry);
  }
  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  private static com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    // Serialized descriptor bytes as one constant string; the embedded lengths break if it is
    // edited by hand.
    java.lang.String[] descriptorData = {
      "\n\027AdbmManageService.proto\022\004ADBM\032\033google/" +
      "protobuf/empty.proto\032\025adbmCommonModel.pr" +
      "oto2\214\002\n\022AdbmManagerService\022J\n\021sendAgentR" +
      "esponse\022\035.ADBM.common.AdbmGrpcResponse\032\026" +
      ".google.protobuf.Empty\022Z\n\031sendAgentProgr" +
      "essResponse\022%.ADBM.common.AdbmGrpcProgres" +
      "sResponse\032\026.google.protobuf.Empty\022N\n\017upl" +
      "oadAgentFile\022\031.ADBM.common.FileResponse\032" +
      "\034.ADBM.common.FileResponseAck(\0010\001b\006proto" +
      "3"
    };
    // The dependency array must match the imports in the data, otherwise the build throws during
    // class initialization.
    descriptor = com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
          com.google.protobuf.EmptyProto.getDescriptor(),
          ADBM.common.AdbmCommonModel.getDescriptor(),
        });
    com.google.protobuf.EmptyProto.getDescriptor();
    ADBM.common.AdbmCommonModel.getDescriptor();
  }

  // @@protoc_insertion_point(outer_class_scope)
}
