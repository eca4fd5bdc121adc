/* Stand-in for MapR's generated protobuf classes com.galvitor.fs.proto.Dbfilters (hand-written,
 * see DESIGN.md): the filter and comparator messages FilterSerializer sends. */
package com.galvitor.fs.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.List;

public final class Dbfilters {
  private Dbfilters() { }

  /** Names of HBase CompareFilter.CompareOp. */
  public enum CompareOpProto implements ProtoMessage.Num {
    LESS(0), LESS_OR_EQUAL(1), EQUAL(2), NOT_EQUAL(3), GREATER_OR_EQUAL(4), GREATER(5), NO_OP(6);
    private final int n;
    CompareOpProto(int n) { this.n = n; }
    public int getNumber() { return n; }
    public static CompareOpProto valueOf(int n) { return ProtoMessage.byNumber(values(), n); }
  }

  /** A filter: id (8 hex digit hash of the HBase class name, or the class name itself) and its serialized state. */
  public static final class FilterMsg extends ProtoMessage<FilterMsg> {
    private static final Field[] F = {opt(1, T.STR, ""), opt(2, T.BYTES, ByteString.EMPTY)};
    private static final FilterMsg DEFAULT = new FilterMsg();
    Field[] fields() { return F; }
    FilterMsg create() { return new FilterMsg(); }
    public static FilterMsg getDefaultInstance() { return DEFAULT; }
    public FilterMsg getDefaultInstanceForType() { return DEFAULT; }
    public static Builder newBuilder() { return new Builder(); }
    public static Builder newBuilder(FilterMsg m) { return new Builder().mergeFrom(m); }
    public Builder newBuilderForType() { return new Builder(); }
    public Builder toBuilder() { return newBuilder(this); }
    public static FilterMsg parseFrom(byte[] b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public static FilterMsg parseFrom(ByteString b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public boolean hasId() { return has(1); }
    public String getId() { return get(1); }
    public boolean hasSerializedState() { return has(2); }
    public ByteString getSerializedState() { return get(2); }
    /**
     * Like the other builders in this stub, this one holds only setters and clears. A generated
     * protobuf builder can also read its fields back through hasId/getId and the other getters,
     * and code that relies on them will not compile here.
     */
    public static final class Builder extends ProtoMessage.Builder<FilterMsg, Builder> {
      Builder() { super(new FilterMsg()); }
      public Builder setId(String x) { return set(1, x); }
      public Builder clearId() { return clear(1); }
      public Builder setSerializedState(ByteString x) { return set(2, x); }
      public Builder clearSerializedState() { return clear(2); }
    }
  }

  /** A comparator: name (as FilterMsg.id) and state. */
  public static final class ComparatorProto extends ProtoMessage<ComparatorProto> {
    private static final Field[] F = {opt(1, T.STR, ""), opt(2, T.BYTES, ByteString.EMPTY)};
    private static final ComparatorProto DEFAULT = new ComparatorProto();
    Field[] fields() { return F; }
    ComparatorProto create() { return new ComparatorProto(); }
    public static ComparatorProto getDefaultInstance() { return DEFAULT; }
    public ComparatorProto getDefaultInstanceForType() { return DEFAULT; }
    public static Builder newBuilder() { return new Builder(); }
    public static Builder newBuilder(ComparatorProto m) { return new Builder().mergeFrom(m); }
    public Builder newBuilderForType() { return new Builder(); }
    public Builder toBuilder() { return newBuilder(this); }
    public static ComparatorProto parseFrom(byte[] b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public static ComparatorProto parseFrom(ByteString b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public boolean hasName() { return has(1); }
    public String getName() { return get(1); }
    public boolean hasSerializedComparator() { return has(2); }
    public ByteString getSerializedComparator() { return get(2); }
    public static final class Builder extends ProtoMessage.Builder<ComparatorProto, Builder> {
      Builder() { super(new ComparatorProto()); }
      public Builder setName(String x) { return set(1, x); }
      public Builder clearName() { return clear(1); }
      public Builder setSerializedComparator(ByteString x) { return set(2, x); }
      public Builder clearSerializedComparator() { return clear(2); }
    }
  }

  public static final class FilterComparatorProto extends ProtoMessage<FilterComparatorProto> {
    private static final Field[] F = {en(1, CompareOpProto.LESS, CompareOpProto::valueOf),
        msg(2, ComparatorProto::getDefaultInstance)};
    private static final FilterComparatorProto DEFAULT = new FilterComparatorProto();
    Field[] fields() { return F; }
    FilterComparatorProto create() { return new FilterComparatorProto(); }
    public static FilterComparatorProto getDefaultInstance() { return DEFAULT; }
    public FilterComparatorProto getDefaultInstanceForType() { return DEFAULT; }
    public static Builder newBuilder() { return new Builder(); }
    public static Builder newBuilder(FilterComparatorProto m) { return new Builder().mergeFrom(m); }
    public Builder newBuilderForType() { return new Builder(); }
    public Builder toBuilder() { return newBuilder(this); }
    public static FilterComparatorProto parseFrom(byte[] b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public static FilterComparatorProto parseFrom(ByteString b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public boolean hasCompareOp() { return has(1); }
    public CompareOpProto getCompareOp() { return get(1); }
    public boolean hasComparator() { return has(2); }
    public ComparatorProto getComparator() { return get(2); }
    /**
     * For the comparator message field there is only a setter, which takes either a message or a
     * builder, plus a clear. Generated protobuf builders also have mergeComparator, which merges
     * into the value already set instead of replacing it, so code that calls it will not compile
     * against this stub.
     */
    public static final class Builder extends ProtoMessage.Builder<FilterComparatorProto, Builder> {
      Builder() { super(new FilterComparatorProto()); }
      public Builder setCompareOp(CompareOpProto x) { return set(1, x); }
      public Builder clearCompareOp() { return clear(1); }
      public Builder setComparator(ComparatorProto x) { return set(2, x); }
      public Builder setComparator(ComparatorProto.Builder x) { return set(2, x.build()); }
      public Builder clearComparator() { return clear(2); }
    }
  }

  public static final class BytesBytesPairProto extends ProtoMessage<BytesBytesPairProto> {
    private static final Field[] F = {opt(1, T.BYTES, ByteString.EMPTY), opt(2, T.BYTES, ByteString.EMPTY)};
    private static final BytesBytesPairProto DEFAULT = new BytesBytesPairProto();
    Field[] fields() { return F; }
    BytesBytesPairProto create() { return new BytesBytesPairProto(); }
    public static BytesBytesPairProto getDefaultInstance() { return DEFAULT; }
    public BytesBytesPairProto getDefaultInstanceForType() { return DEFAULT; }
    public static Builder newBuilder() { return new Builder(); }
    public static Builder newBuilder(BytesBytesPairProto m) { return new Builder().mergeFrom(m); }
    public Builder newBuilderForType() { return new Builder(); }
    public Builder toBuilder() { return newBuilder(this); }
    public static BytesBytesPairProto parseFrom(byte[] b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public static BytesBytesPairProto parseFrom(ByteString b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public boolean hasFirst() { return has(1); }
    public ByteString getFirst() { return get(1); }
    public boolean hasSecond() { return has(2); }
    public ByteString getSecond() { return get(2); }
    public static final class Builder extends ProtoMessage.Builder<BytesBytesPairProto, Builder> {
      Builder() { super(new BytesBytesPairProto()); }
      public Builder setFirst(ByteString x) { return set(1, x); }
      public Builder clearFirst() { return clear(1); }
      public Builder setSecond(ByteString x) { return set(2, x); }
      public Builder clearSecond() { return clear(2); }
    }
  }

  public static final class FirstKeyOnlyFilterProto extends ProtoMessage<FirstKeyOnlyFilterProto> {
    private static final Field[] F = {};
    private static final FirstKeyOnlyFilterProto DEFAULT = new FirstKeyOnlyFilterProto();
    Field[] fields() { return F; }
    FirstKeyOnlyFilterProto create() { return new FirstKeyOnlyFilterProto(); }
    public static FirstKeyOnlyFilterProto getDefaultInstance() { return DEFAULT; }
    public FirstKeyOnlyFilterProto getDefaultInstanceForType() { return DEFAULT; }
    public static Builder newBuilder() { return new Builder(); }
    public static Builder newBuilder(FirstKeyOnlyFilterProto m) { return new Builder().mergeFrom(m); }
    public Builder newBuilderForType() { return new Builder(); }
    public Builder toBuilder() { return newBuilder(this); }
    public static FirstKeyOnlyFilterProto parseFrom(byte[] b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public static FirstKeyOnlyFilterProto parseFrom(ByteString b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public static final class Builder extends ProtoMessage.Builder<FirstKeyOnlyFilterProto, Builder> {
      Builder() { super(new FirstKeyOnlyFilterProto()); }
    }
  }

  public static final class ColumnCountGetFilterProto extends ProtoMessage<ColumnCountGetFilterProto> {
    private static final Field[] F = {opt(1, T.I32, 0)};
    private static final ColumnCountGetFilterProto DEFAULT = new ColumnCountGetFilterProto();
    Field[] fields() { return F; }
    ColumnCountGetFilterProto create() { return new ColumnCountGetFilterProto(); }
    public static ColumnCountGetFilterProto getDefaultInstance() { return DEFAULT; }
    public ColumnCountGetFilterProto getDefaultInstanceForType() { return DEFAULT; }
    public static Builder newBuilder() { return new Builder(); }
    public static Builder newBuilder(ColumnCountGetFilterProto m) { return new Builder().mergeFrom(m); }
    public Builder newBuilderForType() { return new Builder(); }
    public Builder toBuilder() { return newBuilder(this); }
    public static ColumnCountGetFilterProto parseFrom(byte[] b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public static ColumnCountGetFilterProto parseFrom(ByteString b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public boolean hasLimit() { return has(1); }
    public int getLimit() { return get(1); }
    public static final class Builder extends ProtoMessage.Builder<ColumnCountGetFilterProto, Builder> {
      Builder() { super(new ColumnCountGetFilterProto()); }
      public Builder setLimit(int x) { return set(1, x); }
      public Builder clearLimit() { return clear(1); }
    }
  }

  public static final class ColumnPaginationFilterProto extends ProtoMessage<ColumnPaginationFilterProto> {
    private static final Field[] F = {opt(1, T.I32, 0), opt(2, T.I32, 0)};
    private static final ColumnPaginationFilterProto DEFAULT = new ColumnPaginationFilterProto();
    Field[] fields() { return F; }
    ColumnPaginationFilterProto create() { return new ColumnPaginationFilterProto(); }
    public static ColumnPaginationFilterProto getDefaultInstance() { return DEFAULT; }
    public ColumnPaginationFilterProto getDefaultInstanceForType() { return DEFAULT; }
    public static Builder newBuilder() { return new Builder(); }
    public static Builder newBuilder(ColumnPaginationFilterProto m) { return new Builder().mergeFrom(m); }
    public Builder newBuilderForType() { return new Builder(); }
    public Builder toBuilder() { return newBuilder(this); }
    public static ColumnPaginationFilterProto parseFrom(byte[] b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public static ColumnPaginationFilterProto parseFrom(ByteString b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public boolean hasLimit() { return has(1); }
    public int getLimit() { return get(1); }
    public boolean hasOffset() { return has(2); }
    public int getOffset() { return get(2); }
    public static final class Builder extends ProtoMessage.Builder<ColumnPaginationFilterProto, Builder> {
      Builder() { super(new ColumnPaginationFilterProto()); }
      public Builder setLimit(int x) { return set(1, x); }
      public Builder clearLimit() { return clear(1); }
      public Builder setOffset(int x) { return set(2, x); }
      public Builder clearOffset() { return clear(2); }
    }
  }

  public static final class ColumnPrefixFilterProto extends ProtoMessage<ColumnPrefixFilterProto> {
    private static final Field[] F = {opt(1, T.BYTES, ByteString.EMPTY)};
    private static final ColumnPrefixFilterProto DEFAULT = new ColumnPrefixFilterProto();
    Field[] fields() { return F; }
    ColumnPrefixFilterProto create() { return new ColumnPrefixFilterProto(); }
    public static ColumnPrefixFilterProto getDefaultInstance() { return DEFAULT; }
    public ColumnPrefixFilterProto getDefaultInstanceForType() { return DEFAULT; }
    public static Builder newBuilder() { return new Builder(); }
    public static Builder newBuilder(ColumnPrefixFilterProto m) { return new Builder().mergeFrom(m); }
    public Builder newBuilderForType() { return new Builder(); }
    public Builder toBuilder() { return newBuilder(this); }
    public static ColumnPrefixFilterProto parseFrom(byte[] b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public static ColumnPrefixFilterProto parseFrom(ByteString b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public boolean hasPrefix() { return has(1); }
    public ByteString getPrefix() { return get(1); }
    public static final class Builder extends ProtoMessage.Builder<ColumnPrefixFilterProto, Builder> {
      Builder() { super(new ColumnPrefixFilterProto()); }
      public Builder setPrefix(ByteString x) { return set(1, x); }
      public Builder clearPrefix() { return clear(1); }
    }
  }

  public static final class ColumnRangeFilterProto extends ProtoMessage<ColumnRangeFilterProto> {
    private static final Field[] F = {opt(1, T.BYTES, ByteString.EMPTY), opt(2, T.BOOL, false),
        opt(3, T.BYTES, ByteString.EMPTY), opt(4, T.BOOL, false)};
    private static final ColumnRangeFilterProto DEFAULT = new ColumnRangeFilterProto();
    Field[] fields() { return F; }
    ColumnRangeFilterProto create() { return new ColumnRangeFilterProto(); }
    public static ColumnRangeFilterProto getDefaultInstance() { return DEFAULT; }
    public ColumnRangeFilterProto getDefaultInstanceForType() { return DEFAULT; }
    public static Builder newBuilder() { return new Builder(); }
    public static Builder newBuilder(ColumnRangeFilterProto m) { return new Builder().mergeFrom(m); }
    public Builder newBuilderForType() { return new Builder(); }
    public Builder toBuilder() { return newBuilder(this); }
    public static ColumnRangeFilterProto parseFrom(byte[] b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public static ColumnRangeFilterProto parseFrom(ByteString b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public boolean hasMinColumn() { return has(1); }
    public ByteString getMinColumn() { return get(1); }
    public boolean hasMinColumnInclusive() { return has(2); }
    public boolean getMinColumnInclusive() { return get(2); }
    public boolean hasMaxColumn() { return has(3); }
    public ByteString getMaxColumn() { return get(3); }
    public boolean hasMaxColumnInclusive() { return has(4); }
    public boolean getMaxColumnInclusive() { return get(4); }
    public static final class Builder extends ProtoMessage.Builder<ColumnRangeFilterProto, Builder> {
      Builder() { super(new ColumnRangeFilterProto()); }
      public Builder setMinColumn(ByteString x) { return set(1, x); }
      public Builder clearMinColumn() { return clear(1); }
      public Builder setMinColumnInclusive(boolean x) { return set(2, x); }
      public Builder clearMinColumnInclusive() { return clear(2); }
      public Builder setMaxColumn(ByteString x) { return set(3, x); }
      public Builder clearMaxColumn() { return clear(3); }
      public Builder setMaxColumnInclusive(boolean x) { return set(4, x); }
      public Builder clearMaxColumnInclusive() { return clear(4); }
    }
  }

  public static final class DependentColumnFilterProto extends ProtoMessage<DependentColumnFilterProto> {
    private static final Field[] F = {msg(1, FilterComparatorProto::getDefaultInstance),
        opt(2, T.BYTES, ByteString.EMPTY), opt(3, T.BYTES, ByteString.EMPTY), opt(4, T.BOOL, false)};
    private static final DependentColumnFilterProto DEFAULT = new DependentColumnFilterProto();
    Field[] fields() { return F; }
    DependentColumnFilterProto create() { return new DependentColumnFilterProto(); }
    public static DependentColumnFilterProto getDefaultInstance() { return DEFAULT; }
    public DependentColumnFilterProto getDefaultInstanceForType() { return DEFAULT; }
    public static Builder newBuilder() { return new Builder(); }
    public static Builder newBuilder(DependentColumnFilterProto m) { return new Builder().mergeFrom(m); }
    public Builder newBuilderForType() { return new Builder(); }
    public Builder toBuilder() { return newBuilder(this); }
    public static DependentColumnFilterProto parseFrom(byte[] b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public static DependentColumnFilterProto parseFrom(ByteString b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public boolean hasFilterComparator() { return has(1); }
    public FilterComparatorProto getFilterComparator() { return get(1); }
    public boolean hasColumnFamily() { return has(2); }
    public ByteString getColumnFamily() { return get(2); }
    public boolean hasColumnQualifier() { return has(3); }
    public ByteString getColumnQualifier() { return get(3); }
    public boolean hasDropDependentColumn() { return has(4); }
    public boolean getDropDependentColumn() { return get(4); }
    public static final class Builder extends ProtoMessage.Builder<DependentColumnFilterProto, Builder> {
      Builder() { super(new DependentColumnFilterProto()); }
      public Builder setFilterComparator(FilterComparatorProto x) { return set(1, x); }
      public Builder setFilterComparator(FilterComparatorProto.Builder x) { return set(1, x.build()); }
      public Builder clearFilterComparator() { return clear(1); }
      public Builder setColumnFamily(ByteString x) { return set(2, x); }
      public Builder clearColumnFamily() { return clear(2); }
      public Builder setColumnQualifier(ByteString x) { return set(3, x); }
      public Builder clearColumnQualifier() { return clear(3); }
      public Builder setDropDependentColumn(boolean x) { return set(4, x); }
      public Builder clearDropDependentColumn() { return clear(4); }
    }
  }

  public static final class FamilyFilterProto extends ProtoMessage<FamilyFilterProto> {
    private static final Field[] F = {msg(1, FilterComparatorProto::getDefaultInstance)};
    private static final FamilyFilterProto DEFAULT = new FamilyFilterProto();
    Field[] fields() { return F; }
    FamilyFilterProto create() { return new FamilyFilterProto(); }
    public static FamilyFilterProto getDefaultInstance() { return DEFAULT; }
    public FamilyFilterProto getDefaultInstanceForType() { return DEFAULT; }
    public static Builder newBuilder() { return new Builder(); }
    public static Builder newBuilder(FamilyFilterProto m) { return new Builder().mergeFrom(m); }
    public Builder newBuilderForType() { return new Builder(); }
    public Builder toBuilder() { return newBuilder(this); }
    public static FamilyFilterProto parseFrom(byte[] b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public static FamilyFilterProto parseFrom(ByteString b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public boolean hasFilterComparator() { return has(1); }
    public FilterComparatorProto getFilterComparator() { return get(1); }
    public static final class Builder extends ProtoMessage.Builder<FamilyFilterProto, Builder> {
      Builder() { super(new FamilyFilterProto()); }
      public Builder setFilterComparator(FilterComparatorProto x) { return set(1, x); }
      public Builder setFilterComparator(FilterComparatorProto.Builder x) { return set(1, x.build()); }
      public Builder clearFilterComparator() { return clear(1); }
    }
  }

  public static final class FilterListProto extends ProtoMessage<FilterListProto> {
    private static final Field[] F = {en(1, OperatorProto.MUST_PASS_ALL, OperatorProto::valueOf),
        msgs(2, FilterMsg::getDefaultInstance)};
    private static final FilterListProto DEFAULT = new FilterListProto();
    Field[] fields() { return F; }
    FilterListProto create() { return new FilterListProto(); }
    public static FilterListProto getDefaultInstance() { return DEFAULT; }
    public FilterListProto getDefaultInstanceForType() { return DEFAULT; }
    public static Builder newBuilder() { return new Builder(); }
    public static Builder newBuilder(FilterListProto m) { return new Builder().mergeFrom(m); }
    public Builder newBuilderForType() { return new Builder(); }
    public Builder toBuilder() { return newBuilder(this); }
    public static FilterListProto parseFrom(byte[] b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public static FilterListProto parseFrom(ByteString b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public enum OperatorProto implements ProtoMessage.Num {
      MUST_PASS_ALL(1), MUST_PASS_ONE(2);
      private final int n;
      OperatorProto(int n) { this.n = n; }
      public int getNumber() { return n; }
      public static OperatorProto valueOf(int n) { return ProtoMessage.byNumber(values(), n); }
    }
    public boolean hasOperator() { return has(1); }
    public OperatorProto getOperator() { return get(1); }
    public List<FilterMsg> getFiltersList() { return list(2); }
    public int getFiltersCount() { return count(2); }
    public FilterMsg getFilters(int i) { return this.<FilterMsg>list(2).get(i); }
    /**
     * Filters can only be appended one by one or in bulk, or the whole list can be cleared. A
     * generated protobuf builder for a repeated field also has setFilters(int, FilterMsg) to
     * replace one entry, and getter methods for the list. Code that edits an entry in place will
     * not compile here.
     */
    public static final class Builder extends ProtoMessage.Builder<FilterListProto, Builder> {
      Builder() { super(new FilterListProto()); }
      public Builder setOperator(OperatorProto x) { return set(1, x); }
      public Builder clearOperator() { return clear(1); }
      public Builder addFilters(FilterMsg x) { return add(2, x); }
      public Builder addFilters(FilterMsg.Builder x) { return add(2, x.build()); }
      public Builder addAllFilters(Iterable<? extends FilterMsg> x) { return addAll(2, x); }
      public Builder clearFilters() { return clear(2); }
    }
  }

  public static final class FuzzyRowFilterProto extends ProtoMessage<FuzzyRowFilterProto> {
    private static final Field[] F = {msgs(1, BytesBytesPairProto::getDefaultInstance)};
    private static final FuzzyRowFilterProto DEFAULT = new FuzzyRowFilterProto();
    Field[] fields() { return F; }
    FuzzyRowFilterProto create() { return new FuzzyRowFilterProto(); }
    public static FuzzyRowFilterProto getDefaultInstance() { return DEFAULT; }
    public FuzzyRowFilterProto getDefaultInstanceForType() { return DEFAULT; }
    public static Builder newBuilder() { return new Builder(); }
    public static Builder newBuilder(FuzzyRowFilterProto m) { return new Builder().mergeFrom(m); }
    public Builder newBuilderForType() { return new Builder(); }
    public Builder toBuilder() { return newBuilder(this); }
    public static FuzzyRowFilterProto parseFrom(byte[] b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public static FuzzyRowFilterProto parseFrom(ByteString b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public List<BytesBytesPairProto> getFuzzyKeysDataList() { return list(1); }
    public int getFuzzyKeysDataCount() { return count(1); }
    public BytesBytesPairProto getFuzzyKeysData(int i) { return this.<BytesBytesPairProto>list(1).get(i); }
    /**
     * As with the filters list, a single fuzzy key pair cannot be replaced: there is no
     * setFuzzyKeysData(int, ...) as a generated protobuf builder would have. The only ways to
     * change the list are to append or to clear all of it.
     */
    public static final class Builder extends ProtoMessage.Builder<FuzzyRowFilterProto, Builder> {
      Builder() { super(new FuzzyRowFilterProto()); }
      public Builder addFuzzyKeysData(BytesBytesPairProto x) { return add(1, x); }
      public Builder addFuzzyKeysData(BytesBytesPairProto.Builder x) { return add(1, x.build()); }
      public Builder addAllFuzzyKeysData(Iterable<? extends BytesBytesPairProto> x) { return addAll(1, x); }
      public Builder clearFuzzyKeysData() { return clear(1); }
    }
  }

  public static final class InclusiveStopFilterProto extends ProtoMessage<InclusiveStopFilterProto> {
    private static final Field[] F = {opt(1, T.BYTES, ByteString.EMPTY)};
    private static final InclusiveStopFilterProto DEFAULT = new InclusiveStopFilterProto();
    Field[] fields() { return F; }
    InclusiveStopFilterProto create() { return new InclusiveStopFilterProto(); }
    public static InclusiveStopFilterProto getDefaultInstance() { return DEFAULT; }
    public InclusiveStopFilterProto getDefaultInstanceForType() { return DEFAULT; }
    public static Builder newBuilder() { return new Builder(); }
    public static Builder newBuilder(InclusiveStopFilterProto m) { return new Builder().mergeFrom(m); }
    public Builder newBuilderForType() { return new Builder(); }
    public Builder toBuilder() { return newBuilder(this); }
    public static InclusiveStopFilterProto parseFrom(byte[] b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public static InclusiveStopFilterProto parseFrom(ByteString b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public boolean hasStopRowKey() { return has(1); }
    public ByteString getStopRowKey() { return get(1); }
    public static final class Builder extends ProtoMessage.Builder<InclusiveStopFilterProto, Builder> {
      Builder() { super(new InclusiveStopFilterProto()); }
      public Builder setStopRowKey(ByteString x) { return set(1, x); }
      public Builder clearStopRowKey() { return clear(1); }
    }
  }

  public static final class KeyOnlyFilterProto extends ProtoMessage<KeyOnlyFilterProto> {
    private static final Field[] F = {opt(1, T.BOOL, false)};
    private static final KeyOnlyFilterProto DEFAULT = new KeyOnlyFilterProto();
    Field[] fields() { return F; }
    KeyOnlyFilterProto create() { return new KeyOnlyFilterProto(); }
    public static KeyOnlyFilterProto getDefaultInstance() { return DEFAULT; }
    public KeyOnlyFilterProto getDefaultInstanceForType() { return DEFAULT; }
    public static Builder newBuilder() { return new Builder(); }
    public static Builder newBuilder(KeyOnlyFilterProto m) { return new Builder().mergeFrom(m); }
    public Builder newBuilderForType() { return new Builder(); }
    public Builder toBuilder() { return newBuilder(this); }
    public static KeyOnlyFilterProto parseFrom(byte[] b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public static KeyOnlyFilterProto parseFrom(ByteString b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public boolean hasLenAsVal() { return has(1); }
    public boolean getLenAsVal() { return get(1); }
    public static final class Builder extends ProtoMessage.Builder<KeyOnlyFilterProto, Builder> {
      Builder() { super(new KeyOnlyFilterProto()); }
      public Builder setLenAsVal(boolean x) { return set(1, x); }
      public Builder clearLenAsVal() { return clear(1); }
    }
  }

  public static final class MultipleColumnPrefixFilterProto extends ProtoMessage<MultipleColumnPrefixFilterProto> {
    private static final Field[] F = {rep(1, T.BYTES)};
    private static final MultipleColumnPrefixFilterProto DEFAULT = new MultipleColumnPrefixFilterProto();
    Field[] fields() { return F; }
    MultipleColumnPrefixFilterProto create() { return new MultipleColumnPrefixFilterProto(); }
    public static MultipleColumnPrefixFilterProto getDefaultInstance() { return DEFAULT; }
    public MultipleColumnPrefixFilterProto getDefaultInstanceForType() { return DEFAULT; }
    public static Builder newBuilder() { return new Builder(); }
    public static Builder newBuilder(MultipleColumnPrefixFilterProto m) { return new Builder().mergeFrom(m); }
    public Builder newBuilderForType() { return new Builder(); }
    public Builder toBuilder() { return newBuilder(this); }
    public static MultipleColumnPrefixFilterProto parseFrom(byte[] b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public static MultipleColumnPrefixFilterProto parseFrom(ByteString b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public List<ByteString> getSortedPrefixesList() { return list(1); }
    public int getSortedPrefixesCount() { return count(1); }
    public ByteString getSortedPrefixes(int i) { return this.<ByteString>list(1).get(i); }
    /**
     * For the repeated bytes field there is no index setter setSortedPrefixes(int, ByteString),
     * which generated protobuf builders have. The builder keeps prefixes in the order it receives
     * them. The name says they are sorted, but this builder neither sorts nor checks them.
     */
    public static final class Builder extends ProtoMessage.Builder<MultipleColumnPrefixFilterProto, Builder> {
      Builder() { super(new MultipleColumnPrefixFilterProto()); }
      public Builder addSortedPrefixes(ByteString x) { return add(1, x); }
      public Builder addAllSortedPrefixes(Iterable<? extends ByteString> x) { return addAll(1, x); }
      public Builder clearSortedPrefixes() { return clear(1); }
    }
  }

  public static final class PageFilterProto extends ProtoMessage<PageFilterProto> {
    private static final Field[] F = {opt(1, T.I64, 0L), opt(2, T.I64, 0L)};
    private static final PageFilterProto DEFAULT = new PageFilterProto();
    Field[] fields() { return F; }
    PageFilterProto create() { return new PageFilterProto(); }
    public static PageFilterProto getDefaultInstance() { return DEFAULT; }
    public PageFilterProto getDefaultInstanceForType() { return DEFAULT; }
    public static Builder newBuilder() { return new Builder(); }
    public static Builder newBuilder(PageFilterProto m) { return new Builder().mergeFrom(m); }
    public Builder newBuilderForType() { return new Builder(); }
    public Builder toBuilder() { return newBuilder(this); }
    public static PageFilterProto parseFrom(byte[] b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public static PageFilterProto parseFrom(ByteString b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public boolean hasPageSize() { return has(1); }
    public long getPageSize() { return get(1); }
    public boolean hasRowsAccepted() { return has(2); }
    public long getRowsAccepted() { return get(2); }
    public static final class Builder extends ProtoMessage.Builder<PageFilterProto, Builder> {
      Builder() { super(new PageFilterProto()); }
      public Builder setPageSize(long x) { return set(1, x); }
      public Builder clearPageSize() { return clear(1); }
      public Builder setRowsAccepted(long x) { return set(2, x); }
      public Builder clearRowsAccepted() { return clear(2); }
    }
  }

  public static final class PrefixFilterProto extends ProtoMessage<PrefixFilterProto> {
    private static final Field[] F = {opt(1, T.BYTES, ByteString.EMPTY)};
    private static final PrefixFilterProto DEFAULT = new PrefixFilterProto();
    Field[] fields() { return F; }
    PrefixFilterProto create() { return new PrefixFilterProto(); }
    public static PrefixFilterProto getDefaultInstance() { return DEFAULT; }
    public PrefixFilterProto getDefaultInstanceForType() { return DEFAULT; }
    public static Builder newBuilder() { return new Builder(); }
    public static Builder newBuilder(PrefixFilterProto m) { return new Builder().mergeFrom(m); }
    public Builder newBuilderForType() { return new Builder(); }
    public Builder toBuilder() { return newBuilder(this); }
    public static PrefixFilterProto parseFrom(byte[] b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public static PrefixFilterProto parseFrom(ByteString b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public boolean hasPrefix() { return has(1); }
    public ByteString getPrefix() { return get(1); }
    public static final class Builder extends ProtoMessage.Builder<PrefixFilterProto, Builder> {
      Builder() { super(new PrefixFilterProto()); }
      public Builder setPrefix(ByteString x) { return set(1, x); }
      public Builder clearPrefix() { return clear(1); }
    }
  }

  public static final class QualifierFilterProto extends ProtoMessage<QualifierFilterProto> {
    private static final Field[] F = {msg(1, FilterComparatorProto::getDefaultInstance)};
    private static final QualifierFilterProto DEFAULT = new QualifierFilterProto();
    Field[] fields() { return F; }
    QualifierFilterProto create() { return new QualifierFilterProto(); }
    public static QualifierFilterProto getDefaultInstance() { return DEFAULT; }
    public QualifierFilterProto getDefaultInstanceForType() { return DEFAULT; }
    public static Builder newBuilder() { return new Builder(); }
    public static Builder newBuilder(QualifierFilterProto m) { return new Builder().mergeFrom(m); }
    public Builder newBuilderForType() { return new Builder(); }
    public Builder toBuilder() { return newBuilder(this); }
    public static QualifierFilterProto parseFrom(byte[] b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public static QualifierFilterProto parseFrom(ByteString b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public boolean hasFilterComparator() { return has(1); }
    public FilterComparatorProto getFilterComparator() { return get(1); }
    public static final class Builder extends ProtoMessage.Builder<QualifierFilterProto, Builder> {
      Builder() { super(new QualifierFilterProto()); }
      public Builder setFilterComparator(FilterComparatorProto x) { return set(1, x); }
      public Builder setFilterComparator(FilterComparatorProto.Builder x) { return set(1, x.build()); }
      public Builder clearFilterComparator() { return clear(1); }
    }
  }

  public static final class RandomRowFilterProto extends ProtoMessage<RandomRowFilterProto> {
    private static final Field[] F = {opt(1, T.FLOAT, 0f)};
    private static final RandomRowFilterProto DEFAULT = new RandomRowFilterProto();
    Field[] fields() { return F; }
    RandomRowFilterProto create() { return new RandomRowFilterProto(); }
    public static RandomRowFilterProto getDefaultInstance() { return DEFAULT; }
    public RandomRowFilterProto getDefaultInstanceForType() { return DEFAULT; }
    public static Builder newBuilder() { return new Builder(); }
    public static Builder newBuilder(RandomRowFilterProto m) { return new Builder().mergeFrom(m); }
    public Builder newBuilderForType() { return new Builder(); }
    public Builder toBuilder() { return newBuilder(this); }
    public static RandomRowFilterProto parseFrom(byte[] b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public static RandomRowFilterProto parseFrom(ByteString b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public boolean hasChance() { return has(1); }
    public float getChance() { return get(1); }
    public static final class Builder extends ProtoMessage.Builder<RandomRowFilterProto, Builder> {
      Builder() { super(new RandomRowFilterProto()); }
      public Builder setChance(float x) { return set(1, x); }
      public Builder clearChance() { return clear(1); }
    }
  }

  public static final class RowFilterProto extends ProtoMessage<RowFilterProto> {
    private static final Field[] F = {msg(1, FilterComparatorProto::getDefaultInstance)};
    private static final RowFilterProto DEFAULT = new RowFilterProto();
    Field[] fields() { return F; }
    RowFilterProto create() { return new RowFilterProto(); }
    public static RowFilterProto getDefaultInstance() { return DEFAULT; }
    public RowFilterProto getDefaultInstanceForType() { return DEFAULT; }
    public static Builder newBuilder() { return new Builder(); }
    public static Builder newBuilder(RowFilterProto m) { return new Builder().mergeFrom(m); }
    public Builder newBuilderForType() { return new Builder(); }
    public Builder toBuilder() { return newBuilder(this); }
    public static RowFilterProto parseFrom(byte[] b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public static RowFilterProto parseFrom(ByteString b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public boolean hasFilterComparator() { return has(1); }
    public FilterComparatorProto getFilterComparator() { return get(1); }
    public static final class Builder extends ProtoMessage.Builder<RowFilterProto, Builder> {
      Builder() { super(new RowFilterProto()); }
      public Builder setFilterComparator(FilterComparatorProto x) { return set(1, x); }
      public Builder setFilterComparator(FilterComparatorProto.Builder x) { return set(1, x.build()); }
      public Builder clearFilterComparator() { return clear(1); }
    }
  }

  /** Defaults as HBase SingleColumnValueFilter: filterIfMissing false, latestVersionOnly true. */
  public static final class SingleColumnValueFilterProto extends ProtoMessage<SingleColumnValueFilterProto> {
    private static final Field[] F = {opt(1, T.BYTES, ByteString.EMPTY), opt(2, T.BYTES, ByteString.EMPTY),
        msg(3, FilterComparatorProto::getDefaultInstance), opt(4, T.BOOL, false), opt(5, T.BOOL, true)};
    private static final SingleColumnValueFilterProto DEFAULT = new SingleColumnValueFilterProto();
    Field[] fields() { return F; }
    SingleColumnValueFilterProto create() { return new SingleColumnValueFilterProto(); }
    public static SingleColumnValueFilterProto getDefaultInstance() { return DEFAULT; }
    public SingleColumnValueFilterProto getDefaultInstanceForType() { return DEFAULT; }
    public static Builder newBuilder() { return new Builder(); }
    public static Builder newBuilder(SingleColumnValueFilterProto m) { return new Builder().mergeFrom(m); }
    public Builder newBuilderForType() { return new Builder(); }
    public Builder toBuilder() { return newBuilder(this); }
    public static SingleColumnValueFilterProto parseFrom(byte[] b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public static SingleColumnValueFilterProto parseFrom(ByteString b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public boolean hasColumnFamily() { return has(1); }
    public ByteString getColumnFamily() { return get(1); }
    public boolean hasColumnQualifier() { return has(2); }
    public ByteString getColumnQualifier() { return get(2); }
    public boolean hasFilterComparator() { return has(3); }
    public FilterComparatorProto getFilterComparator() { return get(3); }
    public boolean hasFilterIfMissing() { return has(4); }
    public boolean getFilterIfMissing() { return get(4); }
    public boolean hasLatestVersionOnly() { return has(5); }
    public boolean getLatestVersionOnly() { return get(5); }
    /**
     * The nested comparator can only be set whole or cleared. There is no mergeFilterComparator,
     * which a generated protobuf builder would offer for a message field.
     */
    public static final class Builder extends ProtoMessage.Builder<SingleColumnValueFilterProto, Builder> {
      Builder() { super(new SingleColumnValueFilterProto()); }
      public Builder setColumnFamily(ByteString x) { return set(1, x); }
      public Builder clearColumnFamily() { return clear(1); }
      public Builder setColumnQualifier(ByteString x) { return set(2, x); }
      public Builder clearColumnQualifier() { return clear(2); }
      public Builder setFilterComparator(FilterComparatorProto x) { return set(3, x); }
      public Builder setFilterComparator(FilterComparatorProto.Builder x) { return set(3, x.build()); }
      public Builder clearFilterComparator() { return clear(3); }
      public Builder setFilterIfMissing(boolean x) { return set(4, x); }
      public Builder clearFilterIfMissing() { return clear(4); }
      public Builder setLatestVersionOnly(boolean x) { return set(5, x); }
      public Builder clearLatestVersionOnly() { return clear(5); }
    }
  }

  public static final class SingleColumnValueExcludeFilterProto extends ProtoMessage<SingleColumnValueExcludeFilterProto> {
    private static final Field[] F = {msg(1, SingleColumnValueFilterProto::getDefaultInstance)};
    private static final SingleColumnValueExcludeFilterProto DEFAULT = new SingleColumnValueExcludeFilterProto();
    Field[] fields() { return F; }
    SingleColumnValueExcludeFilterProto create() { return new SingleColumnValueExcludeFilterProto(); }
    public static SingleColumnValueExcludeFilterProto getDefaultInstance() { return DEFAULT; }
    public SingleColumnValueExcludeFilterProto getDefaultInstanceForType() { return DEFAULT; }
    public static Builder newBuilder() { return new Builder(); }
    public static Builder newBuilder(SingleColumnValueExcludeFilterProto m) { return new Builder().mergeFrom(m); }
    public Builder newBuilderForType() { return new Builder(); }
    public Builder toBuilder() { return newBuilder(this); }
    public static SingleColumnValueExcludeFilterProto parseFrom(byte[] b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public static SingleColumnValueExcludeFilterProto parseFrom(ByteString b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public boolean hasSingleColumnValueFilter() { return has(1); }
    public SingleColumnValueFilterProto getSingleColumnValueFilter() { return get(1); }
    public static final class Builder extends ProtoMessage.Builder<SingleColumnValueExcludeFilterProto, Builder> {
      Builder() { super(new SingleColumnValueExcludeFilterProto()); }
      public Builder setSingleColumnValueFilter(SingleColumnValueFilterProto x) { return set(1, x); }
      public Builder setSingleColumnValueFilter(SingleColumnValueFilterProto.Builder x) { return set(1, x.build()); }
      public Builder clearSingleColumnValueFilter() { return clear(1); }
    }
  }

  public static final class SkipFilterProto extends ProtoMessage<SkipFilterProto> {
    private static final Field[] F = {msg(1, FilterMsg::getDefaultInstance)};
    private static final SkipFilterProto DEFAULT = new SkipFilterProto();
    Field[] fields() { return F; }
    SkipFilterProto create() { return new SkipFilterProto(); }
    public static SkipFilterProto getDefaultInstance() { return DEFAULT; }
    public SkipFilterProto getDefaultInstanceForType() { return DEFAULT; }
    public static Builder newBuilder() { return new Builder(); }
    public static Builder newBuilder(SkipFilterProto m) { return new Builder().mergeFrom(m); }
    public Builder newBuilderForType() { return new Builder(); }
    public Builder toBuilder() { return newBuilder(this); }
    public static SkipFilterProto parseFrom(byte[] b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public static SkipFilterProto parseFrom(ByteString b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public boolean hasFilter() { return has(1); }
    public FilterMsg getFilter() { return get(1); }
    /**
     * Only the wrapped filter can be replaced here. A generated protobuf builder would also have
     * mergeFilter, which merges into the filter already set.
     */
    public static final class Builder extends ProtoMessage.Builder<SkipFilterProto, Builder> {
      Builder() { super(new SkipFilterProto()); }
      public Builder setFilter(FilterMsg x) { return set(1, x); }
      public Builder setFilter(FilterMsg.Builder x) { return set(1, x.build()); }
      public Builder clearFilter() { return clear(1); }
    }
  }

  public static final class WhileMatchFilterProto extends ProtoMessage<WhileMatchFilterProto> {
    private static final Field[] F = {msg(1, FilterMsg::getDefaultInstance)};
    private static final WhileMatchFilterProto DEFAULT = new WhileMatchFilterProto();
    Field[] fields() { return F; }
    WhileMatchFilterProto create() { return new WhileMatchFilterProto(); }
    public static WhileMatchFilterProto getDefaultInstance() { return DEFAULT; }
    public WhileMatchFilterProto getDefaultInstanceForType() { return DEFAULT; }
    public static Builder newBuilder() { return new Builder(); }
    public static Builder newBuilder(WhileMatchFilterProto m) { return new Builder().mergeFrom(m); }
    public Builder newBuilderForType() { return new Builder(); }
    public Builder toBuilder() { return newBuilder(this); }
    public static WhileMatchFilterProto parseFrom(byte[] b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public static WhileMatchFilterProto parseFrom(ByteString b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public boolean hasFilter() { return has(1); }
    public FilterMsg getFilter() { return get(1); }
    public static final class Builder extends ProtoMessage.Builder<WhileMatchFilterProto, Builder> {
      Builder() { super(new WhileMatchFilterProto()); }
      public Builder setFilter(FilterMsg x) { return set(1, x); }
      public Builder setFilter(FilterMsg.Builder x) { return set(1, x.build()); }
      public Builder clearFilter() { return clear(1); }
    }
  }

  public static final class TimestampsFilterProto extends ProtoMessage<TimestampsFilterProto> {
    private static final Field[] F = {rep(1, T.I64)};
    private static final TimestampsFilterProto DEFAULT = new TimestampsFilterProto();
    Field[] fields() { return F; }
    TimestampsFilterProto create() { return new TimestampsFilterProto(); }
    public static TimestampsFilterProto getDefaultInstance() { return DEFAULT; }
    public TimestampsFilterProto getDefaultInstanceForType() { return DEFAULT; }
    public static Builder newBuilder() { return new Builder(); }
    public static Builder newBuilder(TimestampsFilterProto m) { return new Builder().mergeFrom(m); }
    public Builder newBuilderForType() { return new Builder(); }
    public Builder toBuilder() { return newBuilder(this); }
    public static TimestampsFilterProto parseFrom(byte[] b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public static TimestampsFilterProto parseFrom(ByteString b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public List<Long> getTimestampsList() { return list(1); }
    public int getTimestampsCount() { return count(1); }
    public long getTimestamps(int i) { return this.<Long>list(1).get(i); }
    /**
     * Timestamps can be appended or cleared, but a single entry cannot be overwritten. There is no
     * setTimestamps(int, long), unlike a generated protobuf builder for a repeated int64 field.
     */
    public static final class Builder extends ProtoMessage.Builder<TimestampsFilterProto, Builder> {
      Builder() { super(new TimestampsFilterProto()); }
      public Builder addTimestamps(long x) { return add(1, x); }
      public Builder addAllTimestamps(Iterable<? extends Long> x) { return addAll(1, x); }
      public Builder clearTimestamps() { return clear(1); }
    }
  }

  public static final class ValueFilterProto extends ProtoMessage<ValueFilterProto> {
    private static final Field[] F = {msg(1, FilterComparatorProto::getDefaultInstance)};
    private static final ValueFilterProto DEFAULT = new ValueFilterProto();
    Field[] fields() { return F; }
    ValueFilterProto create() { return new ValueFilterProto(); }
    public static ValueFilterProto getDefaultInstance() { return DEFAULT; }
    public ValueFilterProto getDefaultInstanceForType() { return DEFAULT; }
    public static Builder newBuilder() { return new Builder(); }
    public static Builder newBuilder(ValueFilterProto m) { return new Builder().mergeFrom(m); }
    public Builder newBuilderForType() { return new Builder(); }
    public Builder toBuilder() { return newBuilder(this); }
    public static ValueFilterProto parseFrom(byte[] b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public static ValueFilterProto parseFrom(ByteString b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public boolean hasFilterComparator() { return has(1); }
    public FilterComparatorProto getFilterComparator() { return get(1); }
    public static final class Builder extends ProtoMessage.Builder<ValueFilterProto, Builder> {
      Builder() { super(new ValueFilterProto()); }
      public Builder setFilterComparator(FilterComparatorProto x) { return set(1, x); }
      public Builder setFilterComparator(FilterComparatorProto.Builder x) { return set(1, x.build()); }
      public Builder clearFilterComparator() { return clear(1); }
    }
  }

  public static final class BinaryComparatorProto extends ProtoMessage<BinaryComparatorProto> {
    private static final Field[] F = {opt(1, T.BYTES, ByteString.EMPTY)};
    private static final BinaryComparatorProto DEFAULT = new BinaryComparatorProto();
    Field[] fields() { return F; }
    BinaryComparatorProto create() { return new BinaryComparatorProto(); }
    public static BinaryComparatorProto getDefaultInstance() { return DEFAULT; }
    public BinaryComparatorProto getDefaultInstanceForType() { return DEFAULT; }
    public static Builder newBuilder() { return new Builder(); }
    public static Builder newBuilder(BinaryComparatorProto m) { return new Builder().mergeFrom(m); }
    public Builder newBuilderForType() { return new Builder(); }
    public Builder toBuilder() { return newBuilder(this); }
    public static BinaryComparatorProto parseFrom(byte[] b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public static BinaryComparatorProto parseFrom(ByteString b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public boolean hasComparable() { return has(1); }
    public ByteString getComparable() { return get(1); }
    public static final class Builder extends ProtoMessage.Builder<BinaryComparatorProto, Builder> {
      Builder() { super(new BinaryComparatorProto()); }
      public Builder setComparable(ByteString x) { return set(1, x); }
      public Builder clearComparable() { return clear(1); }
    }
  }

  public static final class BinaryPrefixComparatorProto extends ProtoMessage<BinaryPrefixComparatorProto> {
    private static final Field[] F = {opt(1, T.BYTES, ByteString.EMPTY)};
    private static final BinaryPrefixComparatorProto DEFAULT = new BinaryPrefixComparatorProto();
    Field[] fields() { return F; }
    BinaryPrefixComparatorProto create() { return new BinaryPrefixComparatorProto(); }
    public static BinaryPrefixComparatorProto getDefaultInstance() { return DEFAULT; }
    public BinaryPrefixComparatorProto getDefaultInstanceForType() { return DEFAULT; }
    public static Builder newBuilder() { return new Builder(); }
    public static Builder newBuilder(BinaryPrefixComparatorProto m) { return new Builder().mergeFrom(m); }
    public Builder newBuilderForType() { return new Builder(); }
    public Builder toBuilder() { return newBuilder(this); }
    public static BinaryPrefixComparatorProto parseFrom(byte[] b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public static BinaryPrefixComparatorProto parseFrom(ByteString b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public boolean hasComparable() { return has(1); }
    public ByteString getComparable() { return get(1); }
    public static final class Builder extends ProtoMessage.Builder<BinaryPrefixComparatorProto, Builder> {
      Builder() { super(new BinaryPrefixComparatorProto()); }
      public Builder setComparable(ByteString x) { return set(1, x); }
      public Builder clearComparable() { return clear(1); }
    }
  }

  public static final class BitComparatorProto extends ProtoMessage<BitComparatorProto> {
    private static final Field[] F = {opt(1, T.BYTES, ByteString.EMPTY),
        en(2, BitwiseOpProto.AND, BitwiseOpProto::valueOf)};
    private static final BitComparatorProto DEFAULT = new BitComparatorProto();
    Field[] fields() { return F; }
    BitComparatorProto create() { return new BitComparatorProto(); }
    public static BitComparatorProto getDefaultInstance() { return DEFAULT; }
    public BitComparatorProto getDefaultInstanceForType() { return DEFAULT; }
    public static Builder newBuilder() { return new Builder(); }
    public static Builder newBuilder(BitComparatorProto m) { return new Builder().mergeFrom(m); }
    public Builder newBuilderForType() { return new Builder(); }
    public Builder toBuilder() { return newBuilder(this); }
    public static BitComparatorProto parseFrom(byte[] b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public static BitComparatorProto parseFrom(ByteString b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public enum BitwiseOpProto implements ProtoMessage.Num {
      AND(1), OR(2), XOR(3);
      private final int n;
      BitwiseOpProto(int n) { this.n = n; }
      public int getNumber() { return n; }
      public static BitwiseOpProto valueOf(int n) { return ProtoMessage.byNumber(values(), n); }
    }
    public boolean hasComparable() { return has(1); }
    public ByteString getComparable() { return get(1); }
    public boolean hasBitwiseOp() { return has(2); }
    public BitwiseOpProto getBitwiseOp() { return get(2); }
    public static final class Builder extends ProtoMessage.Builder<BitComparatorProto, Builder> {
      Builder() { super(new BitComparatorProto()); }
      public Builder setComparable(ByteString x) { return set(1, x); }
      public Builder clearComparable() { return clear(1); }
      public Builder setBitwiseOp(BitwiseOpProto x) { return set(2, x); }
      public Builder clearBitwiseOp() { return clear(2); }
    }
  }

  public static final class NullComparatorProto extends ProtoMessage<NullComparatorProto> {
    private static final Field[] F = {};
    private static final NullComparatorProto DEFAULT = new NullComparatorProto();
    Field[] fields() { return F; }
    NullComparatorProto create() { return new NullComparatorProto(); }
    public static NullComparatorProto getDefaultInstance() { return DEFAULT; }
    public NullComparatorProto getDefaultInstanceForType() { return DEFAULT; }
    public static Builder newBuilder() { return new Builder(); }
    public static Builder newBuilder(NullComparatorProto m) { return new Builder().mergeFrom(m); }
    public Builder newBuilderForType() { return new Builder(); }
    public Builder toBuilder() { return newBuilder(this); }
    public static NullComparatorProto parseFrom(byte[] b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public static NullComparatorProto parseFrom(ByteString b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public static final class Builder extends ProtoMessage.Builder<NullComparatorProto, Builder> {
      Builder() { super(new NullComparatorProto()); }
    }
  }

  /** pattern: the regular expression in UTF-8. */
  public static final class RegexStringComparatorProto extends ProtoMessage<RegexStringComparatorProto> {
    private static final Field[] F = {opt(1, T.BYTES, ByteString.EMPTY)};
    private static final RegexStringComparatorProto DEFAULT = new RegexStringComparatorProto();
    Field[] fields() { return F; }
    RegexStringComparatorProto create() { return new RegexStringComparatorProto(); }
    public static RegexStringComparatorProto getDefaultInstance() { return DEFAULT; }
    public RegexStringComparatorProto getDefaultInstanceForType() { return DEFAULT; }
    public static Builder newBuilder() { return new Builder(); }
    public static Builder newBuilder(RegexStringComparatorProto m) { return new Builder().mergeFrom(m); }
    public Builder newBuilderForType() { return new Builder(); }
    public Builder toBuilder() { return newBuilder(this); }
    public static RegexStringComparatorProto parseFrom(byte[] b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public static RegexStringComparatorProto parseFrom(ByteString b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public boolean hasPattern() { return has(1); }
    public ByteString getPattern() { return get(1); }
    public static final class Builder extends ProtoMessage.Builder<RegexStringComparatorProto, Builder> {
      Builder() { super(new RegexStringComparatorProto()); }
      public Builder setPattern(ByteString x) { return set(1, x); }
      public Builder clearPattern() { return clear(1); }
    }
  }

  public static final class SubstringComparatorProto extends ProtoMessage<SubstringComparatorProto> {
    private static final Field[] F = {opt(1, T.STR, "")};
    private static final SubstringComparatorProto DEFAULT = new SubstringComparatorProto();
    Field[] fields() { return F; }
    SubstringComparatorProto create() { return new SubstringComparatorProto(); }
    public static SubstringComparatorProto getDefaultInstance() { return DEFAULT; }
    public SubstringComparatorProto getDefaultInstanceForType() { return DEFAULT; }
    public static Builder newBuilder() { return new Builder(); }
    public static Builder newBuilder(SubstringComparatorProto m) { return new Builder().mergeFrom(m); }
    public Builder newBuilderForType() { return new Builder(); }
    public Builder toBuilder() { return newBuilder(this); }
    public static SubstringComparatorProto parseFrom(byte[] b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public static SubstringComparatorProto parseFrom(ByteString b) throws InvalidProtocolBufferException { return DEFAULT.parse(b); }
    public boolean hasSubstr() { return has(1); }
    public String getSubstr() { return get(1); }
    public static final class Builder extends ProtoMessage.Builder<SubstringComparatorProto, Builder> {
      Builder() { super(new SubstringComparatorProto()); }
      public Builder setSubstr(String x) { return set(1, x); }
      public Builder clearSubstr() { return clear(1); }
    }
  }
}
