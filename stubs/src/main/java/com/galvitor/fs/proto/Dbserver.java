/* Stand-in for MapR's generated protobuf classes com.galvitor.fs.proto.Dbserver (hand-written,
 * see DESIGN.md): MapR-DB table attributes, column families, tablets, table aces. */
package com.galvitor.fs.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.List;

/**
 * Holds table-schema message types, each a subclass of ProtoMessage that lists its fields as
 * numbered Field descriptors with defaults and reads or writes them through has, get, set and
 * clear by field number; parseFrom here accepts only a byte array or a ByteString, whereas
 * protobuf message classes also parse from streams and with an extension registry.
 */
public final class Dbserver {
  private Dbserver() { }

  /** Table attributes. Stand-in defaults (MapR-like): bulkLoad false, autoSplit true, regionSizeMB 4096, maxValueSzInMemIndex 100, reclaimThreshPcntForPack 15, maxSpills 64, miniPack true, sizeThreshPcntForPack 10, deleteTTL 86400 (s), json false, insertionOrder true. */
  public static final class TableAttr extends ProtoMessage<TableAttr> {
    private static final Field[] F = {opt(1, T.BOOL, false), opt(2, T.BOOL, true), opt(3, T.U64, 4096L),
        opt(4, T.U32, 100), opt(5, T.U32, 15), opt(6, T.U32, 64), opt(7, T.BOOL, true), opt(8, T.U32, 10),
        opt(9, T.U64, 86400L), opt(10, T.BOOL, false), msg(11, Marlincommon.MarlinTableAttr::getDefaultInstance),
        opt(12, T.BOOL, false), opt(13, T.BOOL, true)};
    private static final TableAttr DEFAULT = new TableAttr();
    Field[] fields() { return F; }
    TableAttr create() { return new TableAttr(); }
    public static TableAttr getDefaultInstance() { return DEFAULT; }
    public TableAttr getDefaultInstanceForType() { return DEFAULT; }
    public static Builder newBuilder() { return new Builder(); }
    public static Builder newBuilder(TableAttr m) { return new Builder().mergeFrom(m); }
    public Builder newBuilderForType() { return new Builder(); }
    public Builder toBuilder() { return newBuilder(this); }
    public static TableAttr parseFrom(byte[] b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public static TableAttr parseFrom(ByteString b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public boolean hasBulkLoad() { return has(1); }
    public boolean getBulkLoad() { return get(1); }
    public boolean hasAutoSplit() { return has(2); }
    public boolean getAutoSplit() { return get(2); }
    public boolean hasRegionSizeMB() { return has(3); }
    public long getRegionSizeMB() { return get(3); }
    public boolean hasMaxValueSzInMemIndex() { return has(4); }
    public int getMaxValueSzInMemIndex() { return get(4); }
    public boolean hasReclaimThreshPcntForPack() { return has(5); }
    public int getReclaimThreshPcntForPack() { return get(5); }
    public boolean hasMaxSpills() { return has(6); }
    public int getMaxSpills() { return get(6); }
    public boolean hasMiniPack() { return has(7); }
    public boolean getMiniPack() { return get(7); }
    public boolean hasSizeThreshPcntForPack() { return has(8); }
    public int getSizeThreshPcntForPack() { return get(8); }
    public boolean hasDeleteTTL() { return has(9); }
    public long getDeleteTTL() { return get(9); }
    public boolean hasIsMarlinTable() { return has(10); }
    public boolean getIsMarlinTable() { return get(10); }
    public boolean hasMarlinAttr() { return has(11); }
    public Marlincommon.MarlinTableAttr getMarlinAttr() { return get(11); }
    public boolean hasJson() { return has(12); }
    public boolean getJson() { return get(12); }
    public boolean hasInsertionOrder() { return has(13); }
    public boolean getInsertionOrder() { return get(13); }
    /**
     * Unlike a protobuf builder, this one has no mergeMarlinAttr or getMarlinAttrBuilder, so the
     * nested stream attributes can only be replaced whole through setMarlinAttr or removed with
     * clearMarlinAttr.
     */
    public static final class Builder extends ProtoMessage.Builder<TableAttr, Builder> {
      Builder() { super(new TableAttr()); }
      public Builder setBulkLoad(boolean x) { return set(1, x); }
      public Builder clearBulkLoad() { return clear(1); }
      public Builder setAutoSplit(boolean x) { return set(2, x); }
      public Builder clearAutoSplit() { return clear(2); }
      public Builder setRegionSizeMB(long x) { return set(3, x); }
      public Builder clearRegionSizeMB() { return clear(3); }
      public Builder setMaxValueSzInMemIndex(int x) { return set(4, x); }
      public Builder clearMaxValueSzInMemIndex() { return clear(4); }
      public Builder setReclaimThreshPcntForPack(int x) { return set(5, x); }
      public Builder clearReclaimThreshPcntForPack() { return clear(5); }
      public Builder setMaxSpills(int x) { return set(6, x); }
      public Builder clearMaxSpills() { return clear(6); }
      public Builder setMiniPack(boolean x) { return set(7, x); }
      public Builder clearMiniPack() { return clear(7); }
      public Builder setSizeThreshPcntForPack(int x) { return set(8, x); }
      public Builder clearSizeThreshPcntForPack() { return clear(8); }
      public Builder setDeleteTTL(long x) { return set(9, x); }
      public Builder clearDeleteTTL() { return clear(9); }
      public Builder setIsMarlinTable(boolean x) { return set(10, x); }
      public Builder clearIsMarlinTable() { return clear(10); }
      public Builder setMarlinAttr(Marlincommon.MarlinTableAttr x) { return set(11, x); }
      public Builder setMarlinAttr(Marlincommon.MarlinTableAttr.Builder x) { return set(11, x.build()); }
      public Builder clearMarlinAttr() { return clear(11); }
      public Builder setJson(boolean x) { return set(12, x); }
      public Builder clearJson() { return clear(12); }
      public Builder setInsertionOrder(boolean x) { return set(13, x); }
      public Builder clearInsertionOrder() { return clear(13); }
    }
  }

  /** Column family schema. ttl in milliseconds, absent or 0: cells never expire. Defaults: maxVersions 1, minVersions 0, inMemory false, compression FCT_LZ4. */
  public static final class SchemaFamily extends ProtoMessage<SchemaFamily> {
    private static final Field[] F = {opt(1, T.STR, ""), opt(2, T.BOOL, false), opt(3, T.U32, 0), opt(4, T.U32, 1),
        opt(5, T.U64, 0L), en(6, Common.FileCompressionType.FCT_LZ4, Common.FileCompressionType::valueOf)};
    private static final SchemaFamily DEFAULT = new SchemaFamily();
    Field[] fields() { return F; }
    SchemaFamily create() { return new SchemaFamily(); }
    public static SchemaFamily getDefaultInstance() { return DEFAULT; }
    public SchemaFamily getDefaultInstanceForType() { return DEFAULT; }
    public static Builder newBuilder() { return new Builder(); }
    public static Builder newBuilder(SchemaFamily m) { return new Builder().mergeFrom(m); }
    public Builder newBuilderForType() { return new Builder(); }
    public Builder toBuilder() { return newBuilder(this); }
    public static SchemaFamily parseFrom(byte[] b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public static SchemaFamily parseFrom(ByteString b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public boolean hasName() { return has(1); }
    public String getName() { return get(1); }
    public boolean hasInMemory() { return has(2); }
    public boolean getInMemory() { return get(2); }
    public boolean hasMinVersions() { return has(3); }
    public int getMinVersions() { return get(3); }
    public boolean hasMaxVersions() { return has(4); }
    public int getMaxVersions() { return get(4); }
    public boolean hasTtl() { return has(5); }
    public long getTtl() { return get(5); }
    public boolean hasCompression() { return has(6); }
    public Common.FileCompressionType getCompression() { return get(6); }
    public static final class Builder extends ProtoMessage.Builder<SchemaFamily, Builder> {
      Builder() { super(new SchemaFamily()); }
      public Builder setName(String x) { return set(1, x); }
      public Builder clearName() { return clear(1); }
      public Builder setInMemory(boolean x) { return set(2, x); }
      public Builder clearInMemory() { return clear(2); }
      public Builder setMinVersions(int x) { return set(3, x); }
      public Builder clearMinVersions() { return clear(3); }
      public Builder setMaxVersions(int x) { return set(4, x); }
      public Builder clearMaxVersions() { return clear(4); }
      public Builder setTtl(long x) { return set(5, x); }
      public Builder clearTtl() { return clear(5); }
      public Builder setCompression(Common.FileCompressionType x) { return set(6, x); }
      public Builder clearCompression() { return clear(6); }
    }
  }

  /** A column family as listed/created/modified. */
  public static final class ColumnFamilyAttr extends ProtoMessage<ColumnFamilyAttr> {
    private static final Field[] F = {msg(1, SchemaFamily::getDefaultInstance)};
    private static final ColumnFamilyAttr DEFAULT = new ColumnFamilyAttr();
    Field[] fields() { return F; }
    ColumnFamilyAttr create() { return new ColumnFamilyAttr(); }
    public static ColumnFamilyAttr getDefaultInstance() { return DEFAULT; }
    public ColumnFamilyAttr getDefaultInstanceForType() { return DEFAULT; }
    public static Builder newBuilder() { return new Builder(); }
    public static Builder newBuilder(ColumnFamilyAttr m) { return new Builder().mergeFrom(m); }
    public Builder newBuilderForType() { return new Builder(); }
    public Builder toBuilder() { return newBuilder(this); }
    public static ColumnFamilyAttr parseFrom(byte[] b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public static ColumnFamilyAttr parseFrom(ByteString b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public boolean hasSchFamily() { return has(1); }
    public SchemaFamily getSchFamily() { return get(1); }
    /**
     * As with TableAttr, there is no mergeSchFamily or getSchFamilyBuilder here, unlike protobuf
     * builders; the family schema is set or cleared only as a whole message.
     */
    public static final class Builder extends ProtoMessage.Builder<ColumnFamilyAttr, Builder> {
      Builder() { super(new ColumnFamilyAttr()); }
      public Builder setSchFamily(SchemaFamily x) { return set(1, x); }
      public Builder setSchFamily(SchemaFamily.Builder x) { return set(1, x.build()); }
      public Builder clearSchFamily() { return clear(1); }
    }
  }

  /** One tablet (region): its file id and key range [startKey, endKey), empty = unbounded. */
  public static final class TabletDesc extends ProtoMessage<TabletDesc> {
    private static final Field[] F = {msg(1, Common.FidMsg::getDefaultInstance), opt(2, T.BYTES, ByteString.EMPTY),
        opt(3, T.BYTES, ByteString.EMPTY)};
    private static final TabletDesc DEFAULT = new TabletDesc();
    Field[] fields() { return F; }
    TabletDesc create() { return new TabletDesc(); }
    public static TabletDesc getDefaultInstance() { return DEFAULT; }
    public TabletDesc getDefaultInstanceForType() { return DEFAULT; }
    public static Builder newBuilder() { return new Builder(); }
    public static Builder newBuilder(TabletDesc m) { return new Builder().mergeFrom(m); }
    public Builder newBuilderForType() { return new Builder(); }
    public Builder toBuilder() { return newBuilder(this); }
    public static TabletDesc parseFrom(byte[] b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public static TabletDesc parseFrom(ByteString b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public boolean hasFid() { return has(1); }
    public Common.FidMsg getFid() { return get(1); }
    public boolean hasStartKey() { return has(2); }
    public ByteString getStartKey() { return get(2); }
    public boolean hasEndKey() { return has(3); }
    public ByteString getEndKey() { return get(3); }
    /**
     * No mergeFid or getFidBuilder exists here, unlike protobuf builders, so changing the file id
     * means building a new FidMsg and passing it to setFid.
     */
    public static final class Builder extends ProtoMessage.Builder<TabletDesc, Builder> {
      Builder() { super(new TabletDesc()); }
      public Builder setFid(Common.FidMsg x) { return set(1, x); }
      public Builder setFid(Common.FidMsg.Builder x) { return set(1, x.build()); }
      public Builder clearFid() { return clear(1); }
      public Builder setStartKey(ByteString x) { return set(2, x); }
      public Builder clearStartKey() { return clear(2); }
      public Builder setEndKey(ByteString x) { return set(3, x); }
      public Builder clearEndKey() { return clear(3); }
    }
  }

  /** One access control expression: permission name (e.g. "readdata") -> boolean expression (e.g. "u:bob | g:dev"). */
  public static final class Ace extends ProtoMessage<Ace> {
    private static final Field[] F = {opt(1, T.STR, ""), opt(2, T.STR, "")};
    private static final Ace DEFAULT = new Ace();
    Field[] fields() { return F; }
    Ace create() { return new Ace(); }
    public static Ace getDefaultInstance() { return DEFAULT; }
    public Ace getDefaultInstanceForType() { return DEFAULT; }
    public static Builder newBuilder() { return new Builder(); }
    public static Builder newBuilder(Ace m) { return new Builder().mergeFrom(m); }
    public Builder newBuilderForType() { return new Builder(); }
    public Builder toBuilder() { return newBuilder(this); }
    public static Ace parseFrom(byte[] b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public static Ace parseFrom(ByteString b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public boolean hasPermission() { return has(1); }
    public String getPermission() { return get(1); }
    public boolean hasExpression() { return has(2); }
    public String getExpression() { return get(2); }
    public static final class Builder extends ProtoMessage.Builder<Ace, Builder> {
      Builder() { super(new Ace()); }
      public Builder setPermission(String x) { return set(1, x); }
      public Builder clearPermission() { return clear(1); }
      public Builder setExpression(String x) { return set(2, x); }
      public Builder clearExpression() { return clear(2); }
    }
  }

  /** Table permissions. */
  public static final class TableAces extends ProtoMessage<TableAces> {
    private static final Field[] F = {msgs(1, Ace::getDefaultInstance)};
    private static final TableAces DEFAULT = new TableAces();
    Field[] fields() { return F; }
    TableAces create() { return new TableAces(); }
    public static TableAces getDefaultInstance() { return DEFAULT; }
    public TableAces getDefaultInstanceForType() { return DEFAULT; }
    public static Builder newBuilder() { return new Builder(); }
    public static Builder newBuilder(TableAces m) { return new Builder().mergeFrom(m); }
    public Builder newBuilderForType() { return new Builder(); }
    public Builder toBuilder() { return newBuilder(this); }
    public static TableAces parseFrom(byte[] b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public static TableAces parseFrom(ByteString b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public List<Ace> getAcesList() { return list(1); }
    public int getAcesCount() { return count(1); }
    public Ace getAces(int i) { return this.<Ace>list(1).get(i); }
    /**
     * Protobuf builders for a repeated field also offer setAces by index, removeAces and
     * getAcesList; this one can only append with addAces or addAllAces, or empty the whole list
     * with clearAces.
     */
    public static final class Builder extends ProtoMessage.Builder<TableAces, Builder> {
      Builder() { super(new TableAces()); }
      public Builder addAces(Ace x) { return add(1, x); }
      public Builder addAces(Ace.Builder x) { return add(1, x.build()); }
      public Builder addAllAces(Iterable<? extends Ace> x) { return addAll(1, x); }
      public Builder clearAces() { return clear(1); }
    }
  }
}
