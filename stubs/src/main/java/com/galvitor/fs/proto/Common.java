/* Stand-in for MapR's generated protobuf classes com.galvitor.fs.proto.Common (hand-written,
 * see DESIGN.md): compression types, file ids, service registration data. */
package com.galvitor.fs.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.List;

public final class Common {
  private Common() { }

  /** Compression of a column family (MapR default FCT_LZ4). */
  public enum FileCompressionType implements ProtoMessage.Num {
    FCT_OFF(1), FCT_LZF(2), FCT_LZ4(3), FCT_ZLIB(4);
    private final int n;
    FileCompressionType(int n) { this.n = n; }
    public int getNumber() { return n; }
    public static FileCompressionType valueOf(int n) { return ProtoMessage.byNumber(values(), n); }
  }

  /** File id: container id, inode number in the container, uniquifier. */
  public static final class FidMsg extends ProtoMessage<FidMsg> {
    private static final Field[] F = {opt(1, T.U32, 0), opt(2, T.U32, 0), opt(3, T.U32, 0)};
    private static final FidMsg DEFAULT = new FidMsg();
    Field[] fields() { return F; }
    FidMsg create() { return new FidMsg(); }
    public static FidMsg getDefaultInstance() { return DEFAULT; }
    public FidMsg getDefaultInstanceForType() { return DEFAULT; }
    public static Builder newBuilder() { return new Builder(); }
    public static Builder newBuilder(FidMsg m) { return new Builder().mergeFrom(m); }
    public Builder newBuilderForType() { return new Builder(); }
    public Builder toBuilder() { return newBuilder(this); }
    public static FidMsg parseFrom(byte[] b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public static FidMsg parseFrom(ByteString b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public boolean hasCid() { return has(1); }
    public int getCid() { return get(1); }
    public boolean hasCinum() { return has(2); }
    public int getCinum() { return get(2); }
    public boolean hasUniq() { return has(3); }
    public int getUniq() { return get(3); }
    /**
     * The builder holds only setters and clears, so the value of a field cannot be read back from
     * it. Builders of generated protobuf messages also have hasCid/getCid and the other field
     * getters, and code that uses those will not compile against this stub.
     */
    public static final class Builder extends ProtoMessage.Builder<FidMsg, Builder> {
      Builder() { super(new FidMsg()); }
      public Builder setCid(int x) { return set(1, x); }
      public Builder clearCid() { return clear(1); }
      public Builder setCinum(int x) { return set(2, x); }
      public Builder clearCinum() { return clear(2); }
      public Builder setUniq(int x) { return set(3, x); }
      public Builder clearUniq() { return clear(3); }
    }
  }

  /** Where a service (as registered in ZooKeeper) runs. */
  public static final class ServiceData extends ProtoMessage<ServiceData> {
    private static final Field[] F = {opt(1, T.STR, ""), opt(2, T.U32, 0)};
    private static final ServiceData DEFAULT = new ServiceData();
    Field[] fields() { return F; }
    ServiceData create() { return new ServiceData(); }
    public static ServiceData getDefaultInstance() { return DEFAULT; }
    public ServiceData getDefaultInstanceForType() { return DEFAULT; }
    public static Builder newBuilder() { return new Builder(); }
    public static Builder newBuilder(ServiceData m) { return new Builder().mergeFrom(m); }
    public Builder newBuilderForType() { return new Builder(); }
    public Builder toBuilder() { return newBuilder(this); }
    public static ServiceData parseFrom(byte[] b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public static ServiceData parseFrom(ByteString b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public boolean hasHost() { return has(1); }
    public String getHost() { return get(1); }
    public boolean hasPort() { return has(2); }
    public int getPort() { return get(2); }
    public static final class Builder extends ProtoMessage.Builder<ServiceData, Builder> {
      Builder() { super(new ServiceData()); }
      public Builder setHost(String x) { return set(1, x); }
      public Builder clearHost() { return clear(1); }
      public Builder setPort(int x) { return set(2, x); }
      public Builder clearPort() { return clear(2); }
    }
  }
}
