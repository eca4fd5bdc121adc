/* Stand-in for MapR's generated protobuf classes com.galvitor.fs.proto.Marlinserver (hand-written,
 * see DESIGN.md): server-side stream (Marlin) defaults. */
package com.galvitor.fs.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.List;

public final class Marlinserver {
  private Marlinserver() { }

  /** Names of the HTableDescriptor attributes for stream settings. Stand-in defaults: IS_MARLIN_TABLE, AUTO_CREATE_TOPICS, DEFAULT_PARTITIONS. */
  public static final class MarlinInternalDefaults extends ProtoMessage<MarlinInternalDefaults> {
    private static final Field[] F = {opt(1, T.STR, "IS_MARLIN_TABLE"), opt(2, T.STR, "AUTO_CREATE_TOPICS"),
        opt(3, T.STR, "DEFAULT_PARTITIONS")};
    private static final MarlinInternalDefaults DEFAULT = new MarlinInternalDefaults();
    Field[] fields() { return F; }
    MarlinInternalDefaults create() { return new MarlinInternalDefaults(); }
    public static MarlinInternalDefaults getDefaultInstance() { return DEFAULT; }
    public MarlinInternalDefaults getDefaultInstanceForType() { return DEFAULT; }
    public static Builder newBuilder() { return new Builder(); }
    public static Builder newBuilder(MarlinInternalDefaults m) { return new Builder().mergeFrom(m); }
    public Builder newBuilderForType() { return new Builder(); }
    public Builder toBuilder() { return newBuilder(this); }
    public static MarlinInternalDefaults parseFrom(byte[] b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public static MarlinInternalDefaults parseFrom(ByteString b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public boolean hasHattrIsMarlinTable() { return has(1); }
    public String getHattrIsMarlinTable() { return get(1); }
    public boolean hasHattrAutoCreateTopics() { return has(2); }
    public String getHattrAutoCreateTopics() { return get(2); }
    public boolean hasHattrDefaultPartitions() { return has(3); }
    public String getHattrDefaultPartitions() { return get(3); }
    public static final class Builder extends ProtoMessage.Builder<MarlinInternalDefaults, Builder> {
      Builder() { super(new MarlinInternalDefaults()); }
      public Builder setHattrIsMarlinTable(String x) { return set(1, x); }
      public Builder clearHattrIsMarlinTable() { return clear(1); }
      public Builder setHattrAutoCreateTopics(String x) { return set(2, x); }
      public Builder clearHattrAutoCreateTopics() { return clear(2); }
      public Builder setHattrDefaultPartitions(String x) { return set(3, x); }
      public Builder clearHattrDefaultPartitions() { return clear(3); }
    }
  }
}
