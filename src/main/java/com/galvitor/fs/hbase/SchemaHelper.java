/*
 * Converts between MapR-DB schema protobufs and HBase descriptors in both directions.
 * toHTableDescriptor reads a table's properties and column-family list from MapRFileSystem. It
 * then fills an HTableDescriptor through fromTableAttr and toHColumnDescriptor. In the other
 * direction, toColumnFamilyAttr builds a SchemaFamily either in full or as a delta against an old
 * descriptor. The compression helpers map between HBase Algorithm values and FileCompressionType.
 * TTLs are stored in milliseconds on the MapR side and in seconds on the HBase side.
 */
package com.galvitor.fs.hbase;

import com.galvitor.baseutils.BinaryString;
import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.proto.Common.FileCompressionType;
import com.galvitor.fs.proto.Dbserver.ColumnFamilyAttr;
import com.galvitor.fs.proto.Dbserver.SchemaFamily;
import com.galvitor.fs.proto.Dbserver.TableAttr;
import com.galvitor.fs.proto.Marlincommon.MarlinTableAttr;
import com.galvitor.fs.proto.Marlinserver.MarlinInternalDefaults;
import com.galvitor.fs.tables.TableProperties;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.io.compress.Compression.Algorithm;
import org.apache.hadoop.hbase.regionserver.BloomType;

/**
 * Helper routines for manipulating and converting Schema to HTableDescriptor
 */
public class SchemaHelper implements MapRDBConstants{
  //milliseconds per second.
  private static final long MILLISECONDS_TO_SECONDS = 1000L;
  /**
   * Descriptor key holding the protobuf compression enum number. On create, toSchemaFamily reads
   * it back so the exact type survives a round trip through Algorithm.
   */
  private static final String COMPRESSION_RAW = "compression_raw";

  /**
   * Converts a MapR-DB column family descriptor to HColumnDescriptor.
   * @param schemaFamily Column family descriptor from MapR-DB schema
   * @return HColumnDescriptor
   */
  public static HColumnDescriptor toHColumnDescriptor(SchemaFamily schemaFamily) {
    // The TTL is converted from milliseconds to seconds and truncated to int; 86400000 ms becomes
    // 86400. A missing TTL becomes Integer.MAX_VALUE. The block size and ROW bloom filter are
    // fixed rather than read from the schema.
    return new HColumnDescriptor(schemaFamily.getName())
        .setBlocksize(DEFAULT_BLOCKSIZE)
        .setInMemory(schemaFamily.getInMemory())
        .setMaxVersions(schemaFamily.getMaxVersions())
        .setMinVersions(schemaFamily.getMinVersions())
        .setBloomFilterType(BloomType.ROW)
        .setValue(HColumnDescriptor.COMPRESSION, toAlgorithmStr(schemaFamily.getCompression()))
        .setTimeToLive(schemaFamily.hasTtl()? (int) (schemaFamily.getTtl() / MILLISECONDS_TO_SECONDS) : Integer.MAX_VALUE)
        .setValue(COMPRESSION_RAW, Integer.toString(schemaFamily.getCompression().getNumber()));
  }

  /**
   * With no old descriptor, every attribute of newcf is written, which gives a full definition
   * suitable for creating a family.
   */
  public static ColumnFamilyAttr toColumnFamilyAttr(HColumnDescriptor newcf, boolean setName) {
    return toColumnFamilyAttr(null, newcf, setName);
  }

  public static ColumnFamilyAttr toColumnFamilyAttr(HColumnDescriptor oldcf, HColumnDescriptor newcf, boolean setName) {
    return ColumnFamilyAttr.newBuilder().setSchFamily(SchemaHelper.toSchemaFamily(oldcf, newcf, setName)).build();
  }

  /**
   * When oldcf is given, only the attributes that differ from newcf are set, so the result
   * describes a modification. The name is written only when setName is true and the name is new or
   * changed.
   */
  private static SchemaFamily toSchemaFamily(HColumnDescriptor oldcf, HColumnDescriptor newcf, boolean setName) {
    SchemaFamily.Builder builder = SchemaFamily.newBuilder();
    if (setName && (oldcf == null || !oldcf.getNameAsString().equals(newcf.getNameAsString()))) {
      builder.setName(newcf.getNameAsString());
    }
    if (oldcf == null || oldcf.isInMemory() != newcf.isInMemory()) {
      builder.setInMemory(newcf.isInMemory());
    }
    if (oldcf == null || oldcf.getMinVersions() != newcf.getMinVersions()) {
      builder.setMinVersions(newcf.getMinVersions());
    }
    if (oldcf == null || oldcf.getMaxVersions() != newcf.getMaxVersions()) {
      builder.setMaxVersions(newcf.getMaxVersions());
    }
    if (oldcf == null || oldcf.getTimeToLive() != newcf.getTimeToLive()) {
      // Seconds back to milliseconds. The long constant keeps the product in long arithmetic, so
      // 86400 becomes 86400000 without int overflow.
      builder.setTtl(newcf.getTimeToLive() * MILLISECONDS_TO_SECONDS);
    }
    // On create, the raw enum number stashed by toHColumnDescriptor is preferred, since the
    // Algorithm mapping is lossy. On modify, the Algorithm values are compared and the change goes
    // through toFileCompressionType.
    if (oldcf == null && newcf.getValue(COMPRESSION_RAW) != null) {
      builder.setCompression(FileCompressionType.valueOf(Integer.parseInt(newcf.getValue(COMPRESSION_RAW))));
    } else if (oldcf == null || oldcf.getCompression() != newcf.getCompression()) {
      builder.setCompression(toFileCompressionType(newcf.getCompression()));
    }
    return builder.build();
  }

  public enum Compression {
    LZF,
    LZO,
    LZ4,
    ZLIB,
    GZ,
    OFF,
    NONE
  }

  /**
   * Accepts NONE, GZ, LZO and LZ4; every other Algorithm returns false.
   */
  public boolean validCompressionType(Algorithm algorithm) {
    switch (algorithm) {
      case NONE:
      case GZ:
      case LZO:
      case LZ4:
        return true;
      default:
        return false;
    }
  }

  /**
   * Lossy mapping: NONE becomes FCT_OFF, GZ becomes FCT_ZLIB, and every other algorithm, LZO
   * included, becomes FCT_LZ4.
   */
  public static FileCompressionType toFileCompressionType(Algorithm algorithm) {
    switch (algorithm) {
      case NONE:
        return FileCompressionType.FCT_OFF;
      case GZ:
        return FileCompressionType.FCT_ZLIB;
      default:
        return FileCompressionType.FCT_LZ4;
    }
  }

  /**
   * The inverse of toFileCompressionType. Any type other than FCT_ZLIB or FCT_OFF is reported as
   * LZ4.
   */
  public static Algorithm toAlgorithm(FileCompressionType fct) {
    switch (fct) {
      case FCT_ZLIB:
        return Algorithm.GZ;
      case FCT_OFF:
        return Algorithm.NONE;
      default: //LZ4
        return Algorithm.LZ4;
    }
  }

  /**
   * Same mapping as toAlgorithm, but as the name string stored under
   * HColumnDescriptor.COMPRESSION.
   */
  public static String toAlgorithmStr(FileCompressionType fct) {
    switch (fct) {
      case FCT_ZLIB:
        return "GZ";
      case FCT_OFF:
        return "NONE";
      default: //LZ4
        return "LZ4";
    }
  }

  /**
   * Returns a HTableDescriptor for the table at the given path
   *
   * @param mfs file system holding the table
   * @param path table path
   * @throws IOException
   */
  public static HTableDescriptor toHTableDescriptor(
      MapRFileSystem mfs, Path path) throws IOException {
    // Uses the full path, without scheme or authority, as the table name.
    return toHTableDescriptor(mfs, path, false);
  }

  /**
   * Returns a HTableDescriptor for the table at the given path
   *
   * @param mfs file system holding the table
   * @param path table path
   * @param stripToName use only the last path component as the table name
   * @throws IOException
   */
  public static HTableDescriptor toHTableDescriptor(
      MapRFileSystem mfs, Path path, boolean stripToName) throws IOException {

    // For the path /data/t1, stripToName gives the name t1; otherwise the name is /data/t1.
    HTableDescriptor desc = new HTableDescriptor(
        stripToName ? path.getName() : path.toUri().getPath());

    HTableDescriptorProxy.setValue(desc, HTableDescriptor.IS_META,
        FALSE);
    HTableDescriptorProxy.setValue(desc, HTableDescriptor.IS_ROOT, FALSE);

    TableProperties tableProp = mfs.getTableProperties(path);
    byte[] uuid = tableProp.getUuid();

    // The UUID attribute is added only when the table reports a non-empty id.
    if (uuid != null && uuid.length != 0) {
      HTableDescriptorProxy.setValue(desc, "MAPR_UUID",
          BinaryString.toUUIDString(uuid));
    }

    fromTableAttr(tableProp.getAttr(), desc);

    // Families are listed against the resolved table path, while properties are read with the path
    // as given.
    List<ColumnFamilyAttr> cfAttributes =
        mfs.listColumnFamily(mfs.resolveTablePath(path), false);
    for(ColumnFamilyAttr cfAttr : cfAttributes) {
      HTableDescriptorProxy.addFamily(desc,
          SchemaHelper.toHColumnDescriptor(cfAttr.getSchFamily()));
    }
    // Runs after the table attributes and families have been added.
    HTableProperties.addPropertiesToTableDescriptor(path, desc);
    return desc;
  }

  // TableAttr -> attributes list in HTableDescriptor
  // Only attributes that are explicitly set are copied.
  public static void fromTableAttr(TableAttr pbAttr,  HTableDescriptor desc) {
    // The default instance supplies the descriptor key names used for the Marlin attributes below.
    MarlinInternalDefaults mdef = MarlinInternalDefaults.getDefaultInstance();
    if (pbAttr.hasBulkLoad()) {
      HTableDescriptorProxy.setValue(desc, "BULKLOAD",
          pbAttr.getBulkLoad()?"true":"false");
    }

    if (pbAttr.hasAutoSplit()) {
      HTableDescriptorProxy.setValue(desc, "AUTOSPLIT",
          pbAttr.getAutoSplit()?"true":"false");
    }

    // Region size is converted from MB to bytes in long arithmetic; 4096 MB becomes 4294967296.
    if (pbAttr.hasRegionSizeMB()) {
      HTableDescriptorProxy.setValue(desc, HTableDescriptor.MAX_FILESIZE,
          Long.toString(pbAttr.getRegionSizeMB() * 1024L * 1024L));
    }

    if (pbAttr.hasMaxValueSzInMemIndex()) {
      HTableDescriptorProxy.setValue(desc,
          "MAX_VALUE_SIZE_IN_MEM",
          Integer.toString(pbAttr.getMaxValueSzInMemIndex()));
    }

    if (pbAttr.hasReclaimThreshPcntForPack()) {
      HTableDescriptorProxy.setValue(desc,
          "RECLAIM_THRESH_PCNT_FOR_PACK",
          Integer.toString(pbAttr.getReclaimThreshPcntForPack()));
    }

    if (pbAttr.hasMaxSpills()) {
      HTableDescriptorProxy.setValue(desc,
          "MAXSPILLS",
          Integer.toString(pbAttr.getMaxSpills()));
    }

    if (pbAttr.hasMiniPack()) {
      HTableDescriptorProxy.setValue(desc,
          "MINIPACK", pbAttr.getMiniPack()?"true":"false");
    }

    if (pbAttr.hasSizeThreshPcntForPack()) {
      HTableDescriptorProxy.setValue(desc,
          "SIZE_THRESH_PCNT_FOR_PACK",
          Integer.toString(pbAttr.getSizeThreshPcntForPack()));
    }

    if (pbAttr.hasDeleteTTL()) {
      HTableDescriptorProxy.setValue(desc,
          "DELETE_TTL",
          Long.toString(pbAttr.getDeleteTTL()));
    }

    // Marlin: whether this table is a Marlin table
    if (pbAttr.hasIsMarlinTable()) {
      HTableDescriptorProxy.setValue(desc,
          mdef.getHattrIsMarlinTable(),
          pbAttr.getIsMarlinTable()?"true":"false");
    }

    // Marlin: topic defaults
    if (pbAttr.hasMarlinAttr()) {
      MarlinTableAttr mattr = pbAttr.getMarlinAttr();

      if (mattr.hasAutoCreateTopics()) {
        HTableDescriptorProxy.setValue(desc,
            mdef.getHattrAutoCreateTopics(),
            mattr.getAutoCreateTopics()?"true":"false");
      }

      if (mattr.hasDefaultNumFeedsPerTopic()) {
        HTableDescriptorProxy.setValue(desc,
            mdef.getHattrDefaultPartitions(),
            Integer.toString(mattr.getDefaultNumFeedsPerTopic()));
      }
    }

    // JSON_INSERT_ORDER is copied only when the table-type flag is present, even if insertion
    // order is set.
    if (pbAttr.hasJson()) {
      HTableDescriptorProxy.setValue(desc, "TABLETYPE",
          pbAttr.getJson()?"JSON":"BINARY");

      if (pbAttr.hasInsertionOrder())
        HTableDescriptorProxy.setValue(desc, "JSON_INSERT_ORDER",
            pbAttr.getInsertionOrder()?"true":"false");
    }
  }


}
