/*
 * Converts HBase filter and comparator objects into Dbfilters protobuf messages, each carrying a
 * string id plus the type's own settings encoded as bytes. serialize picks a branch by the hash
 * code of the filter's runtime class name, builds the matching proto, and calls itself for filters
 * that wrap other filters. Comparators inside compare-style filters go through
 * toFilterComparatorProto and then toComparatorProto, which use the same hash dispatch. Types with
 * no branch fall back to their full class name and their own toByteArray bytes. main is a separate
 * console generator that prints constant declarations and switch skeletons of the form this
 * dispatch uses.
 */
package com.galvitor.fs.hbase;

import com.google.protobuf.ByteString;
import com.galvitor.fs.proto.Dbfilters;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.hadoop.hbase.filter.BinaryComparator;
import org.apache.hadoop.hbase.filter.BinaryPrefixComparator;
import org.apache.hadoop.hbase.filter.BitComparator;
import org.apache.hadoop.hbase.filter.ColumnCountGetFilter;
import org.apache.hadoop.hbase.filter.ColumnPaginationFilter;
import org.apache.hadoop.hbase.filter.ColumnPrefixFilter;
import org.apache.hadoop.hbase.filter.ColumnRangeFilter;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.DependentColumnFilter;
import org.apache.hadoop.hbase.filter.FamilyFilter;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.FirstKeyOnlyFilter;
import org.apache.hadoop.hbase.filter.FuzzyRowFilter;
import org.apache.hadoop.hbase.filter.InclusiveStopFilter;
import org.apache.hadoop.hbase.filter.KeyOnlyFilter;
import org.apache.hadoop.hbase.filter.MultipleColumnPrefixFilter;
import org.apache.hadoop.hbase.filter.NullComparator;
import org.apache.hadoop.hbase.filter.PageFilter;
import org.apache.hadoop.hbase.filter.PrefixFilter;
import org.apache.hadoop.hbase.filter.QualifierFilter;
import org.apache.hadoop.hbase.filter.RandomRowFilter;
import org.apache.hadoop.hbase.filter.RegexStringComparator;
import org.apache.hadoop.hbase.filter.RowFilter;
import org.apache.hadoop.hbase.filter.SingleColumnValueExcludeFilter;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hadoop.hbase.filter.SkipFilter;
import org.apache.hadoop.hbase.filter.SubstringComparator;
import org.apache.hadoop.hbase.filter.TimestampsFilter;
import org.apache.hadoop.hbase.filter.ValueFilter;
import org.apache.hadoop.hbase.filter.WhileMatchFilter;
import org.apache.hadoop.hbase.filter.ByteArrayComparable;
import org.apache.hadoop.hbase.protobuf.generated.FilterProtos;
import org.apache.hadoop.hbase.protobuf.generated.HBaseProtos;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Holds only static members; all data passes through arguments and return values.
 */
public class FilterSerializer {


  /*
   * Constants for serialized Filter class names. Each value is the hash code
   * of the fully qualified class name; the id sent is its 8 digit hex form.
   */

  public static final int kColumnCountGetFilter   = 409745603;
  /**
   * Each value must stay a compile-time constant to serve as a switch label, and must equal the
   * hash of its class's fully qualified name; a renamed or moved class would no longer match its
   * case.
   */
  public static final int kColumnPaginationFilter = -2105150122;
  public static final int kColumnPrefixFilter     = -1669216178;
  public static final int kColumnRangeFilter      = 447559409;
  public static final int kDependentColumnFilter  = 321328927;
  public static final int kFamilyFilter           = -2132594774;
  public static final int kFilterList             = -1540440220;
  public static final int kFirstKeyOnlyFilter     = -246927775;
  public static final int kFuzzyRowFilter         = -707981514;
  public static final int kInclusiveStopFilter    = -415384136;
  public static final int kKeyOnlyFilter          = -1104448491;
  public static final int kMultipleColumnPrefixFilter = 1191557246;
  public static final int kPageFilter             = 917503509;
  public static final int kPrefixFilter           = -446632872;
  public static final int kQualifierFilter        = -445873580;
  public static final int kRandomRowFilter        = 1771146753;
  public static final int kRowFilter              = 1184742660;
  public static final int kSingleColumnValueFilter = 1032050493;
  public static final int kSingleColumnValueExcludeFilter = -1891801459;
  public static final int kSkipFilter             = -203453179;
  public static final int kTimestampsFilter       = -109471581;
  public static final int kValueFilter            = -1408316709;
  public static final int kWhileMatchFilter       = -1452360102;

  /**
   * These are matched only in toComparatorProto's switch, so they need be distinct from one
   * another but not from the filter constants.
   */
  public static final int kBinaryComparator       = 99850341;
  public static final int kBinaryPrefixComparator = -553094825;
  public static final int kBitComparator          = 1829255125;
  public static final int kNullComparator         = -2059143701;
  public static final int kRegexStringComparator  = -489178560;
  public static final int kSubstringComparator    = 261492377;

  /**
   * Gives exactly eight lower-case hex digits, zero padded; negative values print as their
   * two's-complement bits, so 255 gives "000000ff" and -1 gives "ffffffff".
   */
  public static String getFilterId(int hashCode) {
    return String.format("%08x", hashCode);
  }

  /**
   * Returns a FilterMsg whose id names the type and whose serializedState holds the type-specific
   * proto bytes. Wrapped filters are serialized by calling this method again, so a tree of filter
   * lists becomes nested messages. IOException comes from the HBase calls that produce or parse a
   * filter's own bytes and from the comparator helpers.
   */
  public static Dbfilters.FilterMsg serialize(Filter filterToSerialize)
      throws IOException {

    // A null filter is rejected here rather than failing inside getClass; a null child reached
    // through the recursive calls hits this same check.
    if (filterToSerialize == null)
      throw new NullPointerException();

    String classname = filterToSerialize.getClass().getName();
    // The id defaults to the hex form of the class-name hash and is replaced by the full class
    // name only in the default branch.
    String id = getFilterId(classname.hashCode());
    // Every branch overwrites this, so EMPTY only satisfies definite assignment.
    ByteString state = ByteString.EMPTY;

    // Dispatch uses the exact runtime class name, so a subclass of a listed filter has a different
    // name and hash and goes to the default branch; each case casts on the assumption that a
    // matching hash identifies the class.
    switch (classname.hashCode()) {

      case kFirstKeyOnlyFilter:
        // No fields are set, so the state is an empty message.
        state = Dbfilters.FirstKeyOnlyFilterProto.newBuilder()
            .build().toByteString();
        break;

      case kColumnCountGetFilter:
        // Only the column limit is carried over.
        ColumnCountGetFilter columnCountGetFilter = (ColumnCountGetFilter) filterToSerialize;
        state = Dbfilters.ColumnCountGetFilterProto.newBuilder()
            .setLimit(columnCountGetFilter.getLimit())
            .build().toByteString();
        break;

      case kColumnPaginationFilter:
        ColumnPaginationFilter columnPaginationFilter = (ColumnPaginationFilter) filterToSerialize;
        // Both limit and offset are copied as plain integers from the filter's getters.
        state = Dbfilters.ColumnPaginationFilterProto.newBuilder()
            .setLimit(columnPaginationFilter.getLimit())
            .setOffset(columnPaginationFilter.getOffset())
            .build().toByteString();
        break;

      case kColumnPrefixFilter:
        ColumnPrefixFilter columnPrefixFilter = (ColumnPrefixFilter) filterToSerialize;
        // The prefix bytes are copied into a ByteString, so a null prefix fails here with
        // NullPointerException.
        state = Dbfilters.ColumnPrefixFilterProto.newBuilder()
            .setPrefix(ByteString.copyFrom(columnPrefixFilter.getPrefix()))
            .build().toByteString();
        break;

      case kColumnRangeFilter:
        ColumnRangeFilter columnRangeFilter = (ColumnRangeFilter) filterToSerialize;
        Dbfilters.ColumnRangeFilterProto.Builder crfp =
            Dbfilters.ColumnRangeFilterProto.newBuilder();
        // Each bound is sent only when present and its inclusive flag travels with it; a range
        // with null min and max "m" leaves minColumn and minColumnInclusive unset.
        if (columnRangeFilter.getMinColumn() != null) {
          crfp.setMinColumn(ByteString.copyFrom(columnRangeFilter.getMinColumn()));
          crfp.setMinColumnInclusive(columnRangeFilter.getMinColumnInclusive());
        }
        if (columnRangeFilter.getMaxColumn() != null) {
          crfp.setMaxColumn(ByteString.copyFrom(columnRangeFilter.getMaxColumn()));
          crfp.setMaxColumnInclusive(columnRangeFilter.getMaxColumnInclusive());
        }
        state = crfp.build().toByteString();
        break;

      case kDependentColumnFilter:
        DependentColumnFilter dependentColumnFilter = (DependentColumnFilter) filterToSerialize;
        // Family and qualifier are copied into ByteStrings, so both must be non-null; the compare
        // op and comparator are read through the single-argument helper because this filter is
        // passed as a CompareFilter.
        state = Dbfilters.DependentColumnFilterProto.newBuilder()
            .setColumnFamily(ByteString.copyFrom(dependentColumnFilter.getFamily()))
            .setColumnQualifier(ByteString.copyFrom(dependentColumnFilter.getQualifier()))
            .setDropDependentColumn(dependentColumnFilter.getDropDependentColumn())
            .setFilterComparator(
                toFilterComparatorProto(dependentColumnFilter))
            .build().toByteString();
        break;

      case kFamilyFilter:
        FamilyFilter familyFilter = (FamilyFilter) filterToSerialize;
        state = Dbfilters.FamilyFilterProto.newBuilder()
            .setFilterComparator(
                toFilterComparatorProto(familyFilter))
            .build().toByteString();
        break;

      case kFilterList:
        FilterList filterList = (FilterList) filterToSerialize;
        Dbfilters.FilterListProto.Builder flp =
            Dbfilters.FilterListProto.newBuilder();
        // The operator is mapped by enum constant name, so every FilterList.Operator name must
        // exist in OperatorProto; an unknown name makes valueOf throw IllegalArgumentException.
        flp.setOperator(
            Dbfilters.FilterListProto.OperatorProto.valueOf(
                filterList.getOperator().name()));
        // Children are serialized in list order, each through the full dispatch, so nested lists
        // of any depth become nested FilterMsg entries.
        for (Filter v : filterList.getFilters()) {
          flp.addFilters(FilterSerializer.serialize(v));
        }
        state = flp.build().toByteString();
        break;

      case kFuzzyRowFilter:
        // The fuzzy key pairs are not read from the filter object directly but from parsing its
        // toByteArray output as HBase's FuzzyRowFilter proto.
        FuzzyRowFilter fuzzyRowFilter = (FuzzyRowFilter) filterToSerialize;
        Dbfilters.FuzzyRowFilterProto.Builder frfp =
            Dbfilters.FuzzyRowFilterProto.newBuilder();
        // read the fuzzy key pairs back from the filter's Writable form
        for (HBaseProtos.BytesBytesPair p : FilterProtos.FuzzyRowFilter
            .parseFrom(fuzzyRowFilter.toByteArray()).getFuzzyKeysDataList()) {
          // Each pair's first and second are already ByteStrings and are moved into the Dbfilters
          // pair type field by field, keeping their order.
          frfp.addFuzzyKeysData(Dbfilters.BytesBytesPairProto.newBuilder()
              .setFirst(p.getFirst())
              .setSecond(p.getSecond())
              .build());
        }
        state = frfp.build().toByteString();
        break;

      case kInclusiveStopFilter:
        InclusiveStopFilter inclusiveStopFilter = (InclusiveStopFilter) filterToSerialize;
        state = Dbfilters.InclusiveStopFilterProto.newBuilder()
            .setStopRowKey(ByteString.copyFrom(inclusiveStopFilter.getStopRowKey()))
            .build().toByteString();
        break;

      case kKeyOnlyFilter:
        KeyOnlyFilter keyOnlyFilter = (KeyOnlyFilter) filterToSerialize;
        // lenAsVal is obtained by parsing the filter's toByteArray output as HBase's KeyOnlyFilter
        // proto and reading that field.
        state = Dbfilters.KeyOnlyFilterProto.newBuilder()
            .setLenAsVal(FilterProtos.KeyOnlyFilter.parseFrom(keyOnlyFilter.toByteArray()).getLenAsVal())
            .build().toByteString();
        break;

      case kMultipleColumnPrefixFilter:
        MultipleColumnPrefixFilter multipleColumnPrefixFilter = (MultipleColumnPrefixFilter) filterToSerialize;
        Dbfilters.MultipleColumnPrefixFilterProto.Builder mcpfp =
            Dbfilters.MultipleColumnPrefixFilterProto.newBuilder();
        // Prefixes are added in the order getPrefix returns them, into the field named
        // sortedPrefixes.
        for (byte[] prefix : multipleColumnPrefixFilter.getPrefix()) {
          mcpfp.addSortedPrefixes(ByteString.copyFrom(prefix));
        }
        state = mcpfp.build().toByteString();
        break;

      case kPageFilter:
        PageFilter pageFilter = (PageFilter) filterToSerialize;
        state = Dbfilters.PageFilterProto.newBuilder()
            .setPageSize(pageFilter.getPageSize())
            .setRowsAccepted(0)
            .build().toByteString();
        break;

      case kPrefixFilter:
        PrefixFilter prefixFilter = (PrefixFilter) filterToSerialize;
        state = Dbfilters.PrefixFilterProto.newBuilder()
            .setPrefix(ByteString.copyFrom(prefixFilter.getPrefix()))
            .build().toByteString();
        break;

      case kQualifierFilter:
        QualifierFilter qualifierFilter = (QualifierFilter) filterToSerialize;
        state = Dbfilters.QualifierFilterProto.newBuilder()
            .setFilterComparator(
                toFilterComparatorProto(qualifierFilter))
            .build().toByteString();
        break;

      case kRandomRowFilter:
        RandomRowFilter randomRowFilter = (RandomRowFilter) filterToSerialize;
        // The chance value is copied as is; no range check is made here.
        state = Dbfilters.RandomRowFilterProto.newBuilder()
            .setChance(randomRowFilter.getChance())
            .build().toByteString();
        break;

      case kRowFilter:
        RowFilter rowFilter = (RowFilter) filterToSerialize;
        state = Dbfilters.RowFilterProto.newBuilder()
            .setFilterComparator(
                toFilterComparatorProto(rowFilter))
            .build().toByteString();
        break;

      case kSingleColumnValueFilter:
        SingleColumnValueFilter singleColumnValueFilter = (SingleColumnValueFilter) filterToSerialize;
        // The operator and comparator are fetched from this filter and passed to the two-argument
        // helper; filterIfMissing and latestVersionOnly are copied alongside them.
        state = Dbfilters.SingleColumnValueFilterProto.newBuilder()
            .setColumnFamily(ByteString.copyFrom(singleColumnValueFilter.getFamily()))
            .setColumnQualifier(ByteString.copyFrom(singleColumnValueFilter.getQualifier()))
            .setFilterComparator(
                toFilterComparatorProto(
                    singleColumnValueFilter.getOperator(), singleColumnValueFilter.getComparator()))
            .setFilterIfMissing(singleColumnValueFilter.getFilterIfMissing())
            .setLatestVersionOnly(singleColumnValueFilter.getLatestVersionOnly())
            .build().toByteString();
        break;

      case kSingleColumnValueExcludeFilter:
        SingleColumnValueExcludeFilter singleColumnValueExcludeFilter = (SingleColumnValueExcludeFilter) filterToSerialize;
        // The exclude variant sends the same fields as the plain single-column filter, nested
        // inside a SingleColumnValueFilterProto within its own message rather than flat.
        state = Dbfilters.SingleColumnValueExcludeFilterProto.newBuilder()
            .setSingleColumnValueFilter(
                Dbfilters.SingleColumnValueFilterProto.newBuilder()
                .setColumnFamily(
                    ByteString.copyFrom(singleColumnValueExcludeFilter.getFamily()))
                .setColumnQualifier(
                    ByteString.copyFrom(singleColumnValueExcludeFilter.getQualifier()))
                .setFilterComparator(
                    toFilterComparatorProto(
                        singleColumnValueExcludeFilter.getOperator(), singleColumnValueExcludeFilter.getComparator()))
                .setFilterIfMissing(singleColumnValueExcludeFilter.getFilterIfMissing())
                .setLatestVersionOnly(singleColumnValueExcludeFilter.getLatestVersionOnly())
                .build()
                ).build().toByteString();
        break;

      case kSkipFilter:
        SkipFilter skipFilter = (SkipFilter) filterToSerialize;
        // The wrapped filter is serialized recursively and embedded as a FilterMsg; a null wrapped
        // filter triggers the NullPointerException at the top of this method.
        state = Dbfilters.SkipFilterProto.newBuilder()
            .setFilter(FilterSerializer.serialize(skipFilter.getFilter()))
            .build().toByteString();
        break;

      case kWhileMatchFilter:
        WhileMatchFilter whileMatchFilter = (WhileMatchFilter) filterToSerialize;
        // Same recursive embedding as the skip filter above.
        state = Dbfilters.WhileMatchFilterProto.newBuilder()
            .setFilter(FilterSerializer.serialize(whileMatchFilter.getFilter()))
            .build().toByteString();
        break;

      case kTimestampsFilter:
        TimestampsFilter timestampsFilter = (TimestampsFilter) filterToSerialize;
        Dbfilters.TimestampsFilterProto.Builder tfp =
            Dbfilters.TimestampsFilterProto.newBuilder();
        // Timestamps are copied one by one in the order the filter returns them.
        for (long v : timestampsFilter.getTimestamps()) {
          tfp.addTimestamps(v);
        }
        state = tfp.build().toByteString();
        break;

      case kValueFilter:
        ValueFilter valueFilter = (ValueFilter) filterToSerialize;
        state = Dbfilters.ValueFilterProto.newBuilder()
            .setFilterComparator(
                toFilterComparatorProto(valueFilter))
                .build().toByteString();
        break;

      // Types not listed above are sent with their full class name as id, not a hex hash, and with
      // the bytes from their own toByteArray as state.
      default:
        id = classname;
        state = ByteString.copyFrom(filterToSerialize.toByteArray());
    }

   // The id and state come from whichever branch ran.
   return Dbfilters.FilterMsg.newBuilder()
        .setId(id)
        .setSerializedState(state)
        .build();
  }

  /**
   * Shortcut for CompareFilter instances, used here by the row, family, qualifier, value and
   * dependent-column cases, that reads their operator and comparator and delegates.
   */
  protected static Dbfilters.FilterComparatorProto toFilterComparatorProto(
      CompareFilter filter) throws IOException {
    return toFilterComparatorProto(filter.getOperator(), filter.getComparator());
  }

  /**
   * The compare op is matched to CompareOpProto by enum name, so names must agree or valueOf
   * throws; a null comparator leaves the comparator field unset while the op is still sent.
   */
  protected static Dbfilters.FilterComparatorProto toFilterComparatorProto(
      CompareFilter.CompareOp op, ByteArrayComparable comparator)
      throws IOException {
    Dbfilters.FilterComparatorProto.Builder fcb =
        Dbfilters.FilterComparatorProto.newBuilder();
    fcb.setCompareOp(
        Dbfilters.CompareOpProto.valueOf(op.name()));
    if (comparator != null)
      fcb.setComparator(toComparatorProto(comparator));
    return fcb.build();
  }

  /**
   * Mirrors serialize for comparators: a known class yields its hex hash as name and a small proto
   * as state, any other class yields its full class name and its toByteArray bytes. A null
   * argument would fail at getClass, but toFilterComparatorProto skips null comparators before
   * calling here.
   */
  protected static Dbfilters.ComparatorProto toComparatorProto(
      ByteArrayComparable hbaseComparator)
      throws IOException {

    String classname, name;
    classname = hbaseComparator.getClass().getName();
    name = getFilterId(classname.hashCode());
    ByteString state = ByteString.EMPTY;

    // As in serialize, matching is on the exact runtime class name, so comparator subclasses fall
    // to the default branch.
    switch (classname.hashCode()) {

      case kBinaryComparator:
        BinaryComparator binaryComparator = (BinaryComparator) hbaseComparator;
        state = Dbfilters.BinaryComparatorProto.newBuilder()
            .setComparable(ByteString.copyFrom(binaryComparator.getValue()))
            .build().toByteString();
        break;

      case kBinaryPrefixComparator:
        BinaryPrefixComparator binaryPrefixComparator = (BinaryPrefixComparator) hbaseComparator;
        state = Dbfilters.BinaryPrefixComparatorProto.newBuilder()
            .setComparable(ByteString.copyFrom(binaryPrefixComparator.getValue()))
            .build().toByteString();
        break;

      case kBitComparator:
        BitComparator bitComparator = (BitComparator) hbaseComparator;
        // The bitwise operator is mapped by enum name the same way the compare op is, and fails
        // with IllegalArgumentException if the name has no match.
        state = Dbfilters.BitComparatorProto.newBuilder()
            .setComparable(ByteString.copyFrom(bitComparator.getValue()))
            .setBitwiseOp(Dbfilters.BitComparatorProto.BitwiseOpProto.valueOf(
                bitComparator.getOperator().name()))
            .build().toByteString();
        break;

      case kRegexStringComparator:
        RegexStringComparator regexStringComparator = (RegexStringComparator) hbaseComparator;
        // The pattern is sent as the raw bytes returned by getValue.
        state = Dbfilters.RegexStringComparatorProto.newBuilder()
            .setPattern(ByteString.copyFrom(regexStringComparator.getValue()))
            .build().toByteString();
        break;
      case kSubstringComparator:
        SubstringComparator substringComparator = (SubstringComparator) hbaseComparator;
        // Unlike the other comparators the value goes out as a String, decoded from getValue's
        // bytes with Bytes.toString, which reads them as UTF-8.
        state = Dbfilters.SubstringComparatorProto.newBuilder()
            .setSubstr(Bytes.toString(substringComparator.getValue()))
            .build().toByteString();
        break;
      case kNullComparator:
        // This comparator has no settings, so its state is an empty message.
        state = Dbfilters.NullComparatorProto.newBuilder()
            .build().toByteString();
        break;
      default:
        // The name becomes the fully qualified class name, so it is not eight hex digits.
        name = classname;
        state = ByteString.copyFrom(hbaseComparator.toByteArray());
    }

    return Dbfilters.ComparatorProto.newBuilder()
        .setName(name)
        .setSerializedComparator(state)
        .build();
  }

  /*
   * constant code generator
   *
   */


  public static void main(String[] args) {

    // One entry per filter constant above, in the same order.
    Class [] allFilters = {
        // org.apache.hadoop.hbase.filter abstract class Filter
        ColumnCountGetFilter.class,
        ColumnPaginationFilter.class,
        ColumnPrefixFilter.class,
        ColumnRangeFilter.class,
        DependentColumnFilter.class,
        FamilyFilter.class,
        FilterList.class,
        FirstKeyOnlyFilter.class,
        FuzzyRowFilter.class,
        InclusiveStopFilter.class,
        KeyOnlyFilter.class,
        MultipleColumnPrefixFilter.class,
        PageFilter.class,
        PrefixFilter.class,
        QualifierFilter.class,
        RandomRowFilter.class,
        RowFilter.class,
        SingleColumnValueFilter.class,
        SingleColumnValueExcludeFilter.class,
        SkipFilter.class,
        TimestampsFilter.class,
        ValueFilter.class,
        WhileMatchFilter.class
    };

    // Six comparator classes, matching the six comparator constants in the same order.
    Class [] allComparators = {
        // org.apache.hadoop.hbase.filter abstract class WritableByteArrayComparable
        BinaryComparator.class,
        BinaryPrefixComparator.class,
        BitComparator.class,
        NullComparator.class,
        RegexStringComparator.class,
        SubstringComparator.class
    };

    // print constant definitions and switch skeletons
    createConstants(allFilters);
    // Blank lines separate the four printed blocks: filter constants, filter switch, comparator
    // constants, comparator switch.
    System.out.println();
    createSwitchCase(allFilters);
    System.out.println();
    createConstants(allComparators);
    System.out.println();
    createSwitchCase(allComparators);
  }

  /**
   * Prints a switch on a variable named classname, matching the local used in serialize and
   * toComparatorProto, with one case per class whose body is only a break, followed by an empty
   * default.
   */
  public static void createSwitchCase(Class[] allFilters) {
    System.out.println("switch (classname.hashCode()) {");
    for (Class clazz : allFilters)
      createCase(clazz);
    System.out.println("default:");
    System.out.println("  break;");
    System.out.println("}");
  }

  public static void createCase(Class clazz) {
    // The label is k plus the simple name, so it refers to the constant createConstant names; two
    // classes with the same simple name in different packages would give duplicate labels.
    System.out.println("case k" + clazz.getSimpleName() + ":");
    System.out.println("  break;");
  }

  public static void createConstants(Class[] allFilters) {
    for (Class clazz : allFilters)
      createConstant(clazz);
  }

  public static void createConstant(Class clazz) {
    // %-32s left-justifies the simple name in 32 columns so the equals signs align; the value is
    // the hash of the fully qualified name written as 0x plus eight hex digits, so a name hashing
    // to 255 prints 0x000000ff.
    System.out.println(String.format("public static final int k%-32s= 0x%08x;", clazz.getSimpleName(),
        clazz.getName().hashCode()));
  }

}
