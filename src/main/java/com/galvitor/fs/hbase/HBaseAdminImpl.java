/*
 * Administers tables by resolving each HBase table name through the mapping rules to an absolute
 * maprfs path and delegating to MapRFileSystem's table calls. Along the way it turns that class's
 * FileNotFoundException and FileAlreadyExistsException into the HBase table exceptions. On create,
 * each descriptor value goes to one place: recognized keys into the TableAttr, computed keys and
 * DISABLED nowhere, the rest into stored table properties that are also pushed to
 * HTableProperties. Reads refresh HTableProperties from the stored properties before building a
 * descriptor. Enabled state lives only in the DISABLED table property, and a missing property
 * means enabled.
 */
package com.galvitor.fs.hbase;

import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.proto.Dbserver.ColumnFamilyAttr;
import com.galvitor.fs.proto.Dbserver.TableAttr;
import com.galvitor.fs.proto.Marlincommon.MarlinTableAttr;
import com.galvitor.fs.proto.Marlinserver.MarlinInternalDefaults;
import com.galvitor.fs.tables.CFPermissions;
import com.galvitor.fs.tables.TableProperties;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileAlreadyExistsException;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableExistsException;
import org.apache.hadoop.hbase.TableNotDisabledException;
import org.apache.hadoop.hbase.TableNotEnabledException;
import org.apache.hadoop.hbase.TableNotFoundException;
import org.apache.hadoop.hbase.client.mapr.AbstractHBaseAdmin;
import org.apache.hadoop.hbase.client.mapr.BaseTableMappingRules;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.regionserver.NoSuchColumnFamilyException;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * MapR-DB administration of binary tables named by path or by a name the table mapping rules resolve, through
 * MapRFileSystem. Descriptor values that SchemaHelper.fromTableAttr reads back are kept in the TableAttr, the
 * others as table properties (HTableProperties); families through SchemaHelper.toColumnFamilyAttr.
 */
public class HBaseAdminImpl extends AbstractHBaseAdmin implements MapRDBConstants {

  private static final Log LOG = LogFactory.getLog(HBaseAdminImpl.class);

  // descriptor keys SchemaHelper.toHTableDescriptor computes itself; not stored as table properties
  private static final String[] COMPUTED_KEYS = { HTableDescriptor.IS_META, HTableDescriptor.IS_ROOT, MAPR_UUID };

  /**
   * Kept only to open tables in isTableAvailable.
   */
  private final Configuration conf;
  private final BaseTableMappingRules mappingRules;
  private final MapRFileSystem mfs;

  public HBaseAdminImpl(Configuration conf, BaseTableMappingRules mappingRules) throws IOException {
    this.conf = conf;
    this.mappingRules = mappingRules;
    // This admin opens its own file system on the root maprfs URI, and close() closes it.
    this.mfs = new MapRFileSystem();
    mfs.initialize(URI.create("maprfs:///"), conf);
  }

  /** The absolute path ("/a/b") of the table the name stands for. */
  private Path tablePath(String tableName) {
    Path p = mappingRules.getMaprTablePath(tableName);
    // absPath drops scheme, authority and any /mapr/CLUSTER prefix and resolves relative paths
    // against the home folder, so different spellings of one table give the same path.
    return new Path(mfs.absPath(p));
  }

  /** The table's path; TableNotFoundException when there is no table of that name. */
  private Path existingTable(String tableName) throws IOException {
    Path p = tablePath(tableName);
    if (!mfs.isTable(p)) {
      throw new TableNotFoundException(tableName);
    }
    return p;
  }

  private String userName() {
    // user comes from the base class; without it the JVM's user.name becomes the creator named in
    // the default table ACEs.
    return user != null ? user.getShortName() : System.getProperty("user.name");
  }

  @Override
  public boolean tableExists(String tableName) throws IOException {
    return mfs.isTable(tablePath(tableName));
  }

  @Override
  public void createTable(HTableDescriptor desc, byte[][] splitKeys) throws IOException {
    String name = desc.getTableName().getAliasAsString();
    Path p = tablePath(name);
    if (splitKeys != null && splitKeys.length > 0) {
      // Validation works on a sorted copy, so the caller's array keeps its order;
      // MapRFileSystem.createTable sorts and de-duplicates the keys it receives on its own.
      byte[][] keys = splitKeys.clone();
      Arrays.sort(keys, Bytes.BYTES_COMPARATOR);
      byte[] last = null;
      for (byte[] k : keys) {
        if (k == null || k.length == 0) {
          throw new IllegalArgumentException("Empty split key must not be passed in the split keys.");
        }
        // After sorting, duplicates sit next to each other, so comparing with the previous key
        // finds each one: {b, a, b} sorts to {a, b, b} and fails at the second b.
        if (last != null && Bytes.equals(k, last)) {
          throw new IllegalArgumentException("All split keys must be unique, found duplicate: "
              + Bytes.toStringBinary(k) + ", " + Bytes.toStringBinary(last));
        }
        last = k;
      }
    }
    TableAttr.Builder attr = TableAttr.newBuilder();
    Map<String, String> props = new TreeMap<String, String>();
    for (Map.Entry<ImmutableBytesWritable, ImmutableBytesWritable> e : desc.getValues().entrySet()) {
      String key = Bytes.toString(e.getKey().get());
      String value = Bytes.toString(e.getValue().get());
      // MAX_FILESIZE, for example, lands in the TableAttr, IS_META is dropped, and a custom key
      // such as owner=x becomes a property; skipping DISABLED means a new table always starts
      // enabled.
      if (!toTableAttr(attr, key, value) && !Arrays.asList(COMPUTED_KEYS).contains(key)
          && !HTableProperties.DISABLED.equals(key)) {
        props.put(key, value);
      }
    }
    List<ColumnFamilyAttr> families = new ArrayList<ColumnFamilyAttr>();
    for (HColumnDescriptor hcd : desc.getColumnFamilies()) {
      families.add(SchemaHelper.toColumnFamilyAttr(hcd, true));
    }
    try {
      // The file system rejects any existing file or table at the path, and both cases surface as
      // TableExistsException.
      mfs.createTable(p, attr.build(), MapRFileSystem.defaultTableAces(userName()), families, splitKeys, props);
    } catch (FileAlreadyExistsException e) {
      throw new TableExistsException(name);
    }
    // Properties reach HTableProperties only after the table exists, so a failed create registers
    // nothing.
    HTableProperties.setTableProperties(p, toWritableMap(props));
    LOG.debug("created table " + p);
  }

  /** Puts a descriptor value that SchemaHelper.fromTableAttr reads back into the TableAttr; false for others. */
  private static boolean toTableAttr(TableAttr.Builder attr, String key, String value) {
    MarlinInternalDefaults mdef = MarlinInternalDefaults.getDefaultInstance();
    try {
      if ("BULKLOAD".equals(key)) {
        attr.setBulkLoad(Boolean.parseBoolean(value));
      } else if ("AUTOSPLIT".equals(key)) {
        attr.setAutoSplit(Boolean.parseBoolean(value));
      } else if (HTableDescriptor.MAX_FILESIZE.equals(key)) {
        // Bytes become whole megabytes, rounded down, with a floor of 1: 268435456 gives 256,
        // while 1000 gives 1 rather than 0.
        attr.setRegionSizeMB(Math.max(1L, Long.parseLong(value) / (1024L * 1024L)));
      } else if ("MAX_VALUE_SIZE_IN_MEM".equals(key)) {
        attr.setMaxValueSzInMemIndex(Integer.parseInt(value));
      } else if ("RECLAIM_THRESH_PCNT_FOR_PACK".equals(key)) {
        attr.setReclaimThreshPcntForPack(Integer.parseInt(value));
      } else if ("MAXSPILLS".equals(key)) {
        attr.setMaxSpills(Integer.parseInt(value));
      } else if ("MINIPACK".equals(key)) {
        attr.setMiniPack(Boolean.parseBoolean(value));
      } else if ("SIZE_THRESH_PCNT_FOR_PACK".equals(key)) {
        attr.setSizeThreshPcntForPack(Integer.parseInt(value));
      } else if ("DELETE_TTL".equals(key)) {
        attr.setDeleteTTL(Long.parseLong(value));
      } else if (key.equals(mdef.getHattrIsMarlinTable())) {
        attr.setIsMarlinTable(Boolean.parseBoolean(value));
      } else if (key.equals(mdef.getHattrAutoCreateTopics())) {
        // The nested Marlin message is read from a build of the builder so far, changed, and set
        // back, so a Marlin field set by an earlier key is kept.
        MarlinTableAttr m = attr.build().getMarlinAttr();
        attr.setMarlinAttr(m.toBuilder().setAutoCreateTopics(Boolean.parseBoolean(value)));
      } else if (key.equals(mdef.getHattrDefaultPartitions())) {
        MarlinTableAttr m = attr.build().getMarlinAttr();
        attr.setMarlinAttr(m.toBuilder().setDefaultNumFeedsPerTopic(Integer.parseInt(value)));
      } else if ("TABLETYPE".equals(key)) {
        // Any value other than JSON (in any case) marks the table as not JSON.
        attr.setJson("JSON".equalsIgnoreCase(value));
      } else if ("JSON_INSERT_ORDER".equals(key)) {
        attr.setInsertionOrder(Boolean.parseBoolean(value));
      } else {
        return false;
      }
    } catch (NumberFormatException e) {
      // Only numeric keys can fail here, because parseBoolean maps any text other than "true" to
      // false.
      throw new IllegalArgumentException("Bad value '" + value + "' for table attribute " + key, e);
    }
    return true;
  }

  /**
   * Turns the string properties back into the byte-keyed form that HTableDescriptor values use,
   * encoded as UTF-8.
   */
  private static Map<ImmutableBytesWritable, ImmutableBytesWritable> toWritableMap(Map<String, String> props) {
    Map<ImmutableBytesWritable, ImmutableBytesWritable> m =
        new HashMap<ImmutableBytesWritable, ImmutableBytesWritable>();
    for (Map.Entry<String, String> e : props.entrySet()) {
      m.put(new ImmutableBytesWritable(Bytes.toBytes(e.getKey())),
          new ImmutableBytesWritable(Bytes.toBytes(e.getValue())));
    }
    return m;
  }

  /** The descriptor of the table at p, named name; its stored properties go through HTableProperties. */
  private HTableDescriptor descriptor(Path p, String name) throws IOException {
    TableProperties tp = mfs.getTableProperties(p);
    // HTableProperties is refreshed from the stored properties before SchemaHelper builds the
    // descriptor, so the built descriptor matches what is stored.
    HTableProperties.setTableProperties(p, toWritableMap(tp.getProperties()));
    HTableDescriptor desc = SchemaHelper.toHTableDescriptor(mfs, p, false);
    // The descriptor carries the name the caller used rather than the path, so listings return
    // names in the caller's own form.
    HTableDescriptorProxy.setName(desc, Bytes.toBytes(name));
    return desc;
  }

  @Override
  public HTableDescriptor getTableDescriptor(String tableName) throws IOException {
    Path p = existingTable(tableName);
    try {
      return descriptor(p, tableName);
    } catch (FileNotFoundException e) {
      throw new TableNotFoundException(tableName);
    }
  }

  /** The tables directly in the default table folder (the mapped "*" or "default" folder, else the user's
   *  home); not recursive. Each is named by its last path component, which the mapping rules resolve back. */
  @Override
  public HTableDescriptor[] listTables() throws IOException {
    // The empty prefix leaves each table named by its bare name.
    return descriptors(mappingRules.getDefaultTablePath(), "", null);
  }

  /** A pattern holding '/' names a folder, as MapR's "list '/folder/'" does: "/t/" or the folder "/t" lists the
   *  tables in /t, "/t/a.*" those of /t whose names match "a.*"; each named by the folder as written plus its name.
   *  Other patterns match the names of the tables in the default table folder. */
  @Override
  public HTableDescriptor[] listTables(Pattern pattern) throws IOException {
    String s = pattern == null ? null : pattern.pattern();
    if (s == null || s.indexOf('/') < 0) {
      // A null pattern, or one without '/', is left to the base class.
      return super.listTables(pattern);
    }
    String dir = s;
    Pattern names = null;
    // A pattern that names a folder lists the whole folder; otherwise the text after the last '/'
    // is a name regex. For "/t/a.*": i=2, dir="/t/", names="a.*". For "/t/": names stays null, so
    // every table is listed.
    if (!mfs.isDirectory(tablePath(s))) {
      int i = s.lastIndexOf('/');
      dir = s.substring(0, i + 1);
      names = i == s.length() - 1 ? null : Pattern.compile(s.substring(i + 1));
    }
    // The prefix always ends in '/', so the folder "/t" still yields names such as "/t/x".
    return descriptors(tablePath(dir), dir.endsWith("/") ? dir : dir + "/", names);
  }

  /** The descriptors of the tables in folder dir whose names match names (null: all), each named prefix + name. */
  private HTableDescriptor[] descriptors(Path dir, String prefix, Pattern names) throws IOException {
    List<HTableDescriptor> r = new ArrayList<HTableDescriptor>();
    for (Path t : mfs.listTables(dir)) {
      // The regex must match the whole table name; matching only part of it is not enough.
      if (names != null && !names.matcher(t.getName()).matches()) {
        continue;
      }
      try {
        // listTables returns qualified paths, so each is made absolute again, the same form
        // tablePath produces.
        r.add(descriptor(new Path(mfs.absPath(t)), prefix + t.getName()));
      } catch (FileNotFoundException e) {
        // deleted meanwhile
      }
    }
    return r.toArray(new HTableDescriptor[r.size()]);
  }

  private boolean disabled(Path p) throws IOException {
    // A missing property, or any value other than "true", counts as enabled.
    return Boolean.parseBoolean(mfs.getTableProperties(p).getProperty(HTableProperties.DISABLED));
  }

  private void setDisabled(Path p, boolean disabled) throws IOException {
    Map<String, String> m = new HashMap<String, String>();
    // The flag is written to the table file first and then mirrored into HTableProperties.
    m.put(HTableProperties.DISABLED, disabled ? TRUE : FALSE);
    mfs.setTableProperties(p, m);
    HTableProperties.setTableProperty(p, HTableProperties.DISABLED, disabled ? TRUE : FALSE);
  }

  @Override
  public void enableTable(String tableName) throws IOException {
    Path p = existingTable(tableName);
    // Enabling an enabled table throws rather than doing nothing, and disableTable below does the
    // same for a disabled table.
    if (!disabled(p)) {
      throw new TableNotDisabledException(tableName);
    }
    setDisabled(p, false);
  }

  @Override
  public void disableTable(String tableName) throws IOException {
    Path p = existingTable(tableName);
    if (disabled(p)) {
      throw new TableNotEnabledException(tableName);
    }
    setDisabled(p, true);
  }

  @Override
  public boolean isTableEnabled(String tableName) throws IOException {
    return !disabled(existingTable(tableName));
  }

  @Override
  public boolean isTableDisabled(String tableName) throws IOException {
    return disabled(existingTable(tableName));
  }

  @Override
  public boolean isTableAvailable(String tableName) throws IOException {
    // Without split keys, availability is simply existence.
    return tableExists(tableName);
  }

  /** True when the table exists and each of the split keys is one of its tablet boundaries. */
  @Override
  public boolean isTableAvailable(String tableName, byte[][] splitKeys) throws IOException {
    // Unlike the single-argument form, a missing table gives false instead of an exception.
    Path p = tablePath(tableName);
    if (!mfs.isTable(p)) {
      return false;
    }
    if (splitKeys == null || splitKeys.length == 0) {
      return true;
    }
    final byte[][] splits;
    // The table is opened by its absolute path, and try-with-resources closes it once the start
    // keys are read.
    try (HTableImpl table = new HTableImpl(conf, Bytes.toBytes(p.toString()))) {
      splits = table.getStartEndKeys().getFirst();
    } catch (TableNotFoundException e) {
      return false;
    }
    // Each requested key must equal some tablet start key exactly: a table split at m and t
    // answers true for {m} and false for {n}.
    for (byte[] k : splitKeys) {
      boolean found = false;
      for (byte[] s : splits) {
        if (Bytes.equals(s, k)) {
          found = true;
          break;
        }
      }
      if (!found) {
        return false;
      }
    }
    return true;
  }

  @Override
  public void deleteTable(String tableName) throws IOException {
    Path p = existingTable(tableName);
    try {
      mfs.deleteTable(p);
    } catch (FileNotFoundException e) {
      throw new TableNotFoundException(tableName);
    }
    // HTableProperties entries are removed only after the delete has succeeded.
    HTableProperties.removeProperties(p);
  }

  /** Removes all rows; the schema, permissions and properties stay, and the tablets when preserveSplits.
   *  The table is enabled afterwards, as in HBase. */
  @Override
  public void truncateTable(String tableName, boolean preserveSplits) throws IOException {
    Path p = existingTable(tableName);
    try {
      mfs.truncateTable(p, preserveSplits);
    } catch (FileNotFoundException e) {
      throw new TableNotFoundException(tableName);
    }
    // Truncating a disabled table re-enables it, while an enabled table is left alone to avoid a
    // needless write.
    if (disabled(p)) {
      setDisabled(p, false);
    }
  }

  @Override
  public void addColumn(String tableName, HColumnDescriptor family) throws IOException {
    Path p = existingTable(tableName);
    // If the family already exists, MapRFileSystem throws InvalidFamilyOperationException.
    mfs.createColumnFamily(p, family.getNameAsString(), SchemaHelper.toColumnFamilyAttr(family, true));
  }

  private HColumnDescriptor currentFamily(Path p, String tableName, String family) throws IOException {
    for (ColumnFamilyAttr a : mfs.listColumnFamily(p, false)) {
      // The comparison is exact and case-sensitive on the stored family name.
      if (a.getSchFamily().getName().equals(family)) {
        return SchemaHelper.toHColumnDescriptor(a.getSchFamily());
      }
    }
    throw new NoSuchColumnFamilyException("Column family " + family + " does not exist in table " + tableName);
  }

  @Override
  public void modifyColumn(String tableName, HColumnDescriptor family) throws IOException {
    Path p = existingTable(tableName);
    // The current settings are read first so the conversion can combine them with the new
    // descriptor; a missing family fails here with this table's name.
    HColumnDescriptor old = currentFamily(p, tableName, family.getNameAsString());
    mfs.modifyColumnFamily(p, family.getNameAsString(), SchemaHelper.toColumnFamilyAttr(old, family, true));
  }

  @Override
  public void deleteColumn(String tableName, String family) throws IOException {
    Path p = existingTable(tableName);
    // Called only for its check, so deleting an unknown family throws NoSuchColumnFamilyException
    // naming the table rather than the path.
    currentFamily(p, tableName, family);
    mfs.deleteColumnFamily(p, family);
  }

  @Override
  public Map<String, String> getTablePermissions(String tableName) throws IOException {
    // A new HashMap, so callers may change the result freely.
    return new HashMap<String, String>(mfs.getTablePermissions(existingTable(tableName)));
  }

  @Override
  public void setTablePermissions(String tableName, Map<String, String> perms) throws IOException {
    mfs.setTablePermissions(existingTable(tableName), perms);
  }

  @Override
  public List<CFPermissions> getFamilyPermissions(String tableName) throws IOException {
    return mfs.getFamilyPermissions(existingTable(tableName));
  }

  @Override
  public void setFamilyPermissions(String tableName, String family, CFPermissions perms) throws IOException {
    Path p = existingTable(tableName);
    // Column permissions are regrouped as qualifier -> permission -> expression, the shape
    // setFamilyPermissions merges in; the TreeMap keeps qualifiers sorted.
    Map<String, Map<String, String>> cols = new TreeMap<String, Map<String, String>>();
    for (String q : perms.getColumnNames()) {
      cols.put(q, perms.getColPermission(q));
    }
    mfs.setFamilyPermissions(p, family, perms.getCfPermissions(), cols);
  }

  @Override
  public void close() throws IOException {
    // Closes the file system that the constructor opened.
    mfs.close();
  }
}
