/* Stand-in for MapR's generated protobuf classes com.galvitor.fs.proto.Marlincommon (hand-written,
 * see DESIGN.md): stream (Marlin) attributes of a table. */
package com.galvitor.fs.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.List;

/**
 * Holds the stream attribute message that Dbserver.TableAttr carries as field 11, built on
 * ProtoMessage like Dbserver's types, with parseFrom accepting only a byte array or ByteString.
 */
public final class Marlincommon {
  private Marlincommon() { }

  /** Stream topic defaults. Stand-in defaults: autoCreateTopics true, defaultNumFeedsPerTopic 1. */
  public static final class MarlinTableAttr extends ProtoMessage<MarlinTableAttr> {
    private static final Field[] F = {opt(1, T.BOOL, true), opt(2, T.U32, 1)};
    private static final MarlinTableAttr DEFAULT = new MarlinTableAttr();
    Field[] fields() { return F; }
    MarlinTableAttr create() { return new MarlinTableAttr(); }
    public static MarlinTableAttr getDefaultInstance() { return DEFAULT; }
    public MarlinTableAttr getDefaultInstanceForType() { return DEFAULT; }
    public static Builder newBuilder() { return new Builder(); }
    public static Builder newBuilder(MarlinTableAttr m) { return new Builder().mergeFrom(m); }
    public Builder newBuilderForType() { return new Builder(); }
    public Builder toBuilder() { return newBuilder(this); }
    public static MarlinTableAttr parseFrom(byte[] b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public static MarlinTableAttr parseFrom(ByteString b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public boolean hasAutoCreateTopics() { return has(1); }
    public boolean getAutoCreateTopics() { return get(1); }
    public boolean hasDefaultNumFeedsPerTopic() { return has(2); }
    public int getDefaultNumFeedsPerTopic() { return get(2); }
    public static final class Builder extends ProtoMessage.Builder<MarlinTableAttr, Builder> {
      Builder() { super(new MarlinTableAttr()); }
      public Builder setAutoCreateTopics(boolean x) { return set(1, x); }
      public Builder clearAutoCreateTopics() { return clear(1); }
      public Builder setDefaultNumFeedsPerTopic(int x) { return set(2, x); }
      public Builder clearDefaultNumFeedsPerTopic() { return clear(2); }
    }
  }
}
