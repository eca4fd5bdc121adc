/* Stand-in for the MapR-DB server's filter evaluation (MapR's server code is not available): rebuilds the HBase
 * filter from the Dbfilters.FilterMsg that com.galvitor.fs.hbase.FilterSerializer writes (its exact inverse), and
 * applies it to one row in the order an HBase 1.2 region server does (RegionScannerImpl.nextInternal, StoreScanner.next,
 * ScanQueryMatcher.match with a wildcard column tracker, FilterWrapper.filterRowCellsWithRet).
 *
 * Semantics of apply(), as in HBase 1.2:
 * - reset(); filterRowKey(row) true -> row dropped.
 * - cells go family by family (one StoreScanner + ScanQueryMatcher per family, same filter object): before each cell
 *   filterAllRemaining() true -> stop (DONE_SCAN): the cells included so far stay and the row is still finished by
 *   filterRowCells/filterRow below (so a WhileMatchFilter that trips mid-row returns the part before it; PageFilter only
 *   trips in filterRow, after its row). SKIP: next cell; NEXT_COL: past the column; NEXT_ROW: past the rest of this
 *   family; SEEK_NEXT_USING_HINT: to the first cell of this family >= getNextCellHint (null hint: next cell).
 *   INCLUDE / INCLUDE_AND_NEXT_COL: versions are counted per column on included cells only; the one over maxVersions is
 *   dropped and the column left (the filter has seen it, as with HBase's wildcard tracker); else transformCell is added.
 * - hasFilterRow(): filterRowCells(cells), then filterRow() only when cells remain; otherwise filterRow() only when
 *   the row is not empty. Dropped or empty row -> null. Then reset() again (RegionScannerImpl.nextRaw resets the filter
 *   after each row), and the caller checks filterAllRemaining() before the next row.
 * - A family whose StoreScanner met DONE_SCAN is closed for the rest of the scan: when filterAllRemaining() turns true
 *   within a row (ColumnCountGetFilter past its limit, which reset() clears again), the family of that cell and every
 *   later family of the row are added to `closed` and their cells are not read in later rows (scans pass a set kept
 *   for the scan; gets pass null).
 * HBase 1.2's own FuzzyRowFilter needs a JVM with --add-opens java.base/java.nio=ALL-UNNAMED on Java 9+ (else its
 * UnsafeAvailChecker says "unaligned: false" and the filter matches nothing but exact keys). */
package com.galvitor.fs;

import static com.galvitor.fs.hbase.FilterSerializer.*;

import com.galvitor.fs.proto.Dbfilters;
import com.google.protobuf.ByteString;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.filter.*;
import org.apache.hadoop.hbase.filter.CompareFilter.CompareOp;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;

public final class ServerFilter {
  private ServerFilter() {}

  public static Filter decode(byte[] filterMsgBytes) throws IOException {
    return decode(Dbfilters.FilterMsg.parseFrom(filterMsgBytes));
  }

  static Filter decode(Dbfilters.FilterMsg m) throws IOException {
    String id = m.getId();
    ByteString s = m.getSerializedState();
    Integer k = knownId(id);
    if (k == null) return (Filter) parseFrom(id, s);
    switch (k) {
      case kColumnCountGetFilter:
        return new ColumnCountGetFilter(Dbfilters.ColumnCountGetFilterProto.parseFrom(s).getLimit());
      case kColumnPaginationFilter: {
        Dbfilters.ColumnPaginationFilterProto p = Dbfilters.ColumnPaginationFilterProto.parseFrom(s);
        return new ColumnPaginationFilter(p.getLimit(), p.getOffset());
      }
      case kColumnPrefixFilter:
        return new ColumnPrefixFilter(Dbfilters.ColumnPrefixFilterProto.parseFrom(s).getPrefix().toByteArray());
      case kColumnRangeFilter: {
        Dbfilters.ColumnRangeFilterProto p = Dbfilters.ColumnRangeFilterProto.parseFrom(s);
        return new ColumnRangeFilter(p.hasMinColumn() ? p.getMinColumn().toByteArray() : null, p.getMinColumnInclusive(),
            p.hasMaxColumn() ? p.getMaxColumn().toByteArray() : null, p.getMaxColumnInclusive());
      }
      case kDependentColumnFilter: {
        Dbfilters.DependentColumnFilterProto p = Dbfilters.DependentColumnFilterProto.parseFrom(s);
        Dbfilters.FilterComparatorProto fc = p.getFilterComparator();
        return new DependentColumnFilter(p.getColumnFamily().toByteArray(), p.getColumnQualifier().toByteArray(),
            p.getDropDependentColumn(), op(fc), comparator(fc));
      }
      case kFamilyFilter: {
        Dbfilters.FilterComparatorProto fc = Dbfilters.FamilyFilterProto.parseFrom(s).getFilterComparator();
        return new FamilyFilter(op(fc), comparator(fc));
      }
      case kQualifierFilter: {
        Dbfilters.FilterComparatorProto fc = Dbfilters.QualifierFilterProto.parseFrom(s).getFilterComparator();
        return new QualifierFilter(op(fc), comparator(fc));
      }
      case kRowFilter: {
        Dbfilters.FilterComparatorProto fc = Dbfilters.RowFilterProto.parseFrom(s).getFilterComparator();
        return new RowFilter(op(fc), comparator(fc));
      }
      case kValueFilter: {
        Dbfilters.FilterComparatorProto fc = Dbfilters.ValueFilterProto.parseFrom(s).getFilterComparator();
        return new ValueFilter(op(fc), comparator(fc));
      }
      case kFilterList: {
        Dbfilters.FilterListProto p = Dbfilters.FilterListProto.parseFrom(s);
        List<Filter> fs = new ArrayList<>();
        for (Dbfilters.FilterMsg sub : p.getFiltersList()) fs.add(decode(sub));
        return new FilterList(FilterList.Operator.valueOf(p.getOperator().name()), fs);
      }
      case kFirstKeyOnlyFilter:
        return new FirstKeyOnlyFilter();
      case kFuzzyRowFilter: {
        List<Pair<byte[], byte[]>> keys = new ArrayList<>();
        for (Dbfilters.BytesBytesPairProto p : Dbfilters.FuzzyRowFilterProto.parseFrom(s).getFuzzyKeysDataList())
          keys.add(new Pair<>(p.getFirst().toByteArray(), p.getSecond().toByteArray()));
        return new FuzzyRowFilter(keys);
      }
      case kInclusiveStopFilter:
        return new InclusiveStopFilter(Dbfilters.InclusiveStopFilterProto.parseFrom(s).getStopRowKey().toByteArray());
      case kKeyOnlyFilter:
        return new KeyOnlyFilter(Dbfilters.KeyOnlyFilterProto.parseFrom(s).getLenAsVal());
      case kMultipleColumnPrefixFilter: {
        List<ByteString> ps = Dbfilters.MultipleColumnPrefixFilterProto.parseFrom(s).getSortedPrefixesList();
        byte[][] prefixes = new byte[ps.size()][];
        for (int i = 0; i < prefixes.length; i++) prefixes[i] = ps.get(i).toByteArray();
        return new MultipleColumnPrefixFilter(prefixes);
      }
      case kPageFilter:
        return new PageFilter(Dbfilters.PageFilterProto.parseFrom(s).getPageSize());
      case kPrefixFilter:
        return new PrefixFilter(Dbfilters.PrefixFilterProto.parseFrom(s).getPrefix().toByteArray());
      case kRandomRowFilter:
        return new RandomRowFilter(Dbfilters.RandomRowFilterProto.parseFrom(s).getChance());
      case kSingleColumnValueFilter: {
        Dbfilters.SingleColumnValueFilterProto p = Dbfilters.SingleColumnValueFilterProto.parseFrom(s);
        Dbfilters.FilterComparatorProto fc = p.getFilterComparator();
        SingleColumnValueFilter f = new SingleColumnValueFilter(p.getColumnFamily().toByteArray(),
            p.getColumnQualifier().toByteArray(), op(fc), comparator(fc));
        f.setFilterIfMissing(p.getFilterIfMissing());
        f.setLatestVersionOnly(p.getLatestVersionOnly());
        return f;
      }
      case kSingleColumnValueExcludeFilter: {
        Dbfilters.SingleColumnValueFilterProto p =
            Dbfilters.SingleColumnValueExcludeFilterProto.parseFrom(s).getSingleColumnValueFilter();
        Dbfilters.FilterComparatorProto fc = p.getFilterComparator();
        SingleColumnValueExcludeFilter f = new SingleColumnValueExcludeFilter(p.getColumnFamily().toByteArray(),
            p.getColumnQualifier().toByteArray(), op(fc), comparator(fc));
        f.setFilterIfMissing(p.getFilterIfMissing());
        f.setLatestVersionOnly(p.getLatestVersionOnly());
        return f;
      }
      case kSkipFilter:
        return new SkipFilter(decode(Dbfilters.SkipFilterProto.parseFrom(s).getFilter()));
      case kWhileMatchFilter:
        return new WhileMatchFilter(decode(Dbfilters.WhileMatchFilterProto.parseFrom(s).getFilter()));
      case kTimestampsFilter:
        return new TimestampsFilter(new ArrayList<>(Dbfilters.TimestampsFilterProto.parseFrom(s).getTimestampsList()));
      default:
        throw new IOException("unknown filter id " + id);
    }
  }

  static CompareOp op(Dbfilters.FilterComparatorProto fc) {
    return CompareOp.valueOf(fc.getCompareOp().name());
  }

  static ByteArrayComparable comparator(Dbfilters.FilterComparatorProto fc) throws IOException {
    if (!fc.hasComparator()) return null;
    Dbfilters.ComparatorProto c = fc.getComparator();
    String name = c.getName();
    ByteString s = c.getSerializedComparator();
    Integer k = knownId(name);
    if (k == null) return (ByteArrayComparable) parseFrom(name, s);
    switch (k) {
      case kBinaryComparator:
        return new BinaryComparator(Dbfilters.BinaryComparatorProto.parseFrom(s).getComparable().toByteArray());
      case kBinaryPrefixComparator:
        return new BinaryPrefixComparator(Dbfilters.BinaryPrefixComparatorProto.parseFrom(s).getComparable().toByteArray());
      case kBitComparator: {
        Dbfilters.BitComparatorProto p = Dbfilters.BitComparatorProto.parseFrom(s);
        return new BitComparator(p.getComparable().toByteArray(), BitComparator.BitwiseOp.valueOf(p.getBitwiseOp().name()));
      }
      case kNullComparator:
        return new NullComparator();
      case kRegexStringComparator: // only the pattern travels: default flags (DOTALL), charset and engine
        return new RegexStringComparator(Dbfilters.RegexStringComparatorProto.parseFrom(s).getPattern().toStringUtf8());
      case kSubstringComparator:
        return new SubstringComparator(Dbfilters.SubstringComparatorProto.parseFrom(s).getSubstr());
      default:
        throw new IOException("unknown comparator id " + name);
    }
  }

  /** FilterSerializer sends a known class as getFilterId(hash of its name): 8 hex digits; anything else is a class name. */
  static Integer knownId(String id) {
    if (id.length() != 8) return null;
    for (int i = 0; i < 8; i++) if (Character.digit(id.charAt(i), 16) < 0) return null;
    int h = (int) Long.parseLong(id, 16);
    return getFilterId(h).equals(id) ? h : null;
  }

  /** A class sent by name is rebuilt with its static parseFrom(byte[]), as HBase's ProtobufUtil.toFilter does. */
  static Object parseFrom(String className, ByteString state) throws IOException {
    try {
      ClassLoader cl = Thread.currentThread().getContextClassLoader();
      Class<?> c = Class.forName(className, true, cl != null ? cl : ServerFilter.class.getClassLoader());
      return c.getMethod("parseFrom", byte[].class).invoke(null, (Object) state.toByteArray());
    } catch (InvocationTargetException e) {
      throw new IOException(className + ".parseFrom: " + e.getCause(), e.getCause());
    } catch (ReflectiveOperationException | ClassCastException e) {
      throw new IOException("cannot rebuild " + className + ": " + e, e);
    }
  }

  public static List<Cell> apply(Filter filter, List<Cell> cells, int maxVersions) throws IOException {
    return apply(filter, cells, maxVersions, null);
  }

  public static List<Cell> apply(Filter filter, List<Cell> cells, int maxVersions, Set<String> closed)
      throws IOException {
    filter.reset();
    try {
      return row(filter, cells, maxVersions, closed);
    } finally {
      filter.reset();
    }
  }

  private static List<Cell> row(Filter filter, List<Cell> cells, int maxVersions, Set<String> closed)
      throws IOException {
    if (cells.isEmpty()) return null;
    Cell first = cells.get(0);
    if (filter.filterRowKey(first.getRowArray(), first.getRowOffset(), first.getRowLength())) return null;
    List<Cell> out = new ArrayList<>();
    int n = cells.size();
    boolean done = false;                                  // a StoreScanner met DONE_SCAN in this row
    for (int start = 0, end; start < n; start = end) {  // one family at a time, like one StoreScanner each
      end = start;
      while (end < n && CellUtil.matchingFamily(cells.get(end), cells.get(start))) end++;
      String family = closed == null ? null : Bytes.toString(CellUtil.cloneFamily(cells.get(start)));
      if (closed != null && closed.contains(family)) continue;
      int versions = 0;
      Cell col = null;
      for (int i = start; i < end && !done; ) {
        if (filter.filterAllRemaining()) { done = true; break; }   // ScanQueryMatcher: DONE_SCAN
        Cell c = cells.get(i);
        if (col == null || !CellUtil.matchingQualifier(c, col)) { col = c; versions = 0; }
        Filter.ReturnCode rc = filter.filterKeyValue(c);
        switch (rc) {
          case SKIP: i++; continue;
          case NEXT_COL: i = nextColumn(cells, i, end); continue;
          case NEXT_ROW: i = end; continue;
          case SEEK_NEXT_USING_HINT: {
            Cell hint = filter.getNextCellHint(c);
            i++;
            while (hint != null && i < end && KeyValue.COMPARATOR.compare(cells.get(i), hint) < 0) i++;
            continue;
          }
          default: // INCLUDE, INCLUDE_AND_NEXT_COL
        }
        if (++versions > maxVersions) { i = nextColumn(cells, i, end); continue; }
        out.add(filter.transformCell(c));
        i = rc == Filter.ReturnCode.INCLUDE_AND_NEXT_COL ? nextColumn(cells, i, end) : i + 1;
      }
      // the store's next cell (this row or a later one) meets filterAllRemaining() too: DONE_SCAN closes it
      if (!done && filter.filterAllRemaining()) done = true;
      if (done && closed != null) closed.add(family);
    }
    if (filter.hasFilterRow()) {                           // FilterWrapper.filterRowCellsWithRet
      filter.filterRowCells(out);
      if (!out.isEmpty() && filter.filterRow()) return null;
    } else if (!out.isEmpty() && filter.filterRow()) {
      return null;
    }
    return out.isEmpty() ? null : out;
  }

  private static int nextColumn(List<Cell> cells, int i, int end) {
    Cell c = cells.get(i);
    while (++i < end && CellUtil.matchingQualifier(cells.get(i), c)) ;
    return i;
  }
}
