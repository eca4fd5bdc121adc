/*
 * Creates a destination table modeled on an existing source table, copying only the metadata kinds
 * selected by a bit mask. The descriptor is built first with name, families and attributes. The
 * table is then created with or without the source's split points. Only after that are table and
 * family permissions copied, since they are set on the new table. Admin and table handles are
 * closed in finally whatever step fails.
 */
package com.galvitor.fs.hbase;

import com.galvitor.fs.proto.Dbserver;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.mapr.BaseTableMappingRules;
import org.apache.hadoop.hbase.client.mapr.TableMappingRulesFactory;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.util.Bytes;

public class CopyMetaHelper {

    private static final Log LOG = LogFactory.getLog(CopyMetaHelper.class);

    /**
     * Bit flags combined in metaTypeMask; METATYPE_ALL (0xF) is the OR of all four, so
     * METATYPE_CFS | METATYPE_SPLITS gives 0x9.
     */
    public static final int METATYPE_CFS       = (0x00000001);
    public static final int METATYPE_ATTRS     = (0x00000002);
    public static final int METATYPE_ACES      = (0x00000004);
    public static final int METATYPE_SPLITS    = (0x00000008);
    public static final int METATYPE_ALL       = (0x0000000F);

    /**
     * Convenience overload using a default HBase configuration; the class check turns a missing
     * HBase classpath into an IOException before any HBase class is used.
     */
    public static void createTable(String src, String dst, int metaTypeMask, Dbserver.TableAttr attr, List<String> cfList) throws IOException {
        try {
          Class.forName("org.apache.hadoop.hbase.HBaseConfiguration");
        } catch (ClassNotFoundException e) {
          throw new IOException("mapr-hbase package is not installed or mapr-hbase jar is missing from the classpath");
        }
        Configuration conf = HBaseConfiguration.create();
        createTable(conf, src, dst, metaTypeMask, attr, cfList);
    }

    /**
     * Creates a table similar in schema to the source table.
     *
     * @param conf the configuration to use
     * @param src the source table path
     * @param dst the destination table path
     * @param metaTypeMask what to copy
     * @param attr table attributes to use (can be null)
     * @param cfList column families to limit copying. If this null or empty and
     *            METATYPE_CFS is set in the metaTypeMask we use all source column
     *            families
     * @throws IOException
     */
    public static void createTable(Configuration conf, String src, String dst, int metaTypeMask, Dbserver.TableAttr attr, List<String> cfList) throws IOException {
        HBaseAdminImpl hadminImpl = null;
        HBaseAdmin hbaseAdmin = null;
        HTable htSrc = null;
        // Stays true when cfList is null or empty, which means every source family and every
        // family permission is copied.
        boolean addAllCfs = true;

        try {
          Class.forName("org.apache.hadoop.hbase.HBaseConfiguration");
        } catch (ClassNotFoundException e) {
          throw new IOException("mapr-hbase package is not installed or mapr-hbase jar is missing from the classpath");
        }

        try {
            hbaseAdmin = new HBaseAdmin(conf);
            HTableDescriptor htdDst = new HTableDescriptor();
            // The destination must not exist; this is checked before the source table is opened.
            if (hbaseAdmin.tableExists(dst.getBytes())) {
                throw new IOException("Table " + dst + " already exists");
            }
            htSrc = new HTable(conf, src);
            HTableDescriptor htdSrc = new HTableDescriptor(htSrc.getTableDescriptor());
            if (cfList != null && !cfList.isEmpty()) {
                addAllCfs = false;
            }

            HTableDescriptorProxy.setName(htdDst, dst.getBytes());

            if ((metaTypeMask & METATYPE_CFS) > 0) {
                if (addAllCfs) {
                    for (HColumnDescriptor hcdDst : htdSrc.getColumnFamilies()) {
                        HTableDescriptorProxy.addFamily(htdDst, hcdDst);
                    }
                } else {
                    // Each requested family must exist on the source; one unknown name throws
                    // before createTable runs, so no destination table is made.
                    for (String cf: cfList) {
                        if (htdSrc.hasFamily(Bytes.toBytes(cf))) {
                            HTableDescriptorProxy.addFamily(htdDst, htdSrc.getFamily(Bytes.toBytes(cf)));
                        } else {
                            throw new IOException("column family " + cf + " does not exist on src table");
                        }
                    }
                }
            }

            if ((metaTypeMask & METATYPE_ATTRS) > 0) {
                // Every descriptor key/value is copied first, then BULKLOAD is overridden only
                // when attr explicitly carries that flag.
                copyConfigValues(htdSrc, htdDst);
                if (attr != null && attr.hasBulkLoad()) {
                    HTableDescriptorProxy.setValue(htdDst, "BULKLOAD", attr.getBulkLoad()? "true" : "false");
                }
            }
            if ((metaTypeMask & METATYPE_SPLITS) > 0) {
                // getEndKeys gives one end key per region and the last marks the table end rather
                // than a split, so dropping it leaves the split points; for example regions ending
                // at "g", "p" and the table end give splits "g" and "p".
                byte[][] regionEndKeys = (byte[][]) ArrayUtils.remove(htSrc.getEndKeys(), htSrc.getEndKeys().length - 1);
                hbaseAdmin.createTable(htdDst, regionEndKeys);
            } else {
                hbaseAdmin.createTable(htdDst);
            }
            if ((metaTypeMask & METATYPE_ACES) > 0) {
                // This mutates the caller's conf object, so the cleared namespace mappings stay
                // set after this method returns.
                conf.set("hbase.table.namespace.mappings","");
                BaseTableMappingRules tableMappingRule = TableMappingRulesFactory.create(conf);

                hadminImpl = new HBaseAdminImpl(conf, tableMappingRule);
                Map<String, String> tablePerms = hadminImpl.getTablePermissions(src);
                // An empty map is still passed to setTablePermissions below.
                if (tablePerms.size() == 0) {
                  LOG.warn("No aces on source/No access to aces for current user. Creating table with default aces.");
                }
                hadminImpl.setTablePermissions(dst, tablePerms);
                // Family permissions are copied only when families were copied; with a cfList,
                // permissions of families outside it are skipped because those families do not
                // exist on the destination.
                if ((metaTypeMask & METATYPE_CFS) > 0) {
                    List<com.galvitor.fs.tables.CFPermissions> cfPerms = hadminImpl.getFamilyPermissions(src);
                    for (com.galvitor.fs.tables.CFPermissions cfPerm : cfPerms) {
                        if (!addAllCfs) {
                            if (!cfList.contains(cfPerm.getFamily())) {
                                continue;
                            }
                        }
                        hadminImpl.setFamilyPermissions(dst, cfPerm.getFamily(), cfPerm);
                    }
                }
            }
        } finally {
            // Each handle is null-checked because the try block can fail before it is opened.
            if (hadminImpl != null) {
                hadminImpl.close();
            }
            if (hbaseAdmin != null) {
                hbaseAdmin.close();
            }
            if (htSrc != null) {
                htSrc.close();
            }
        }
    }

    /**
     * Copies each entry of the source descriptor's values map into dst as strings via
     * Bytes.toString, replacing any value already set under the same key.
     */
    private static void copyConfigValues(HTableDescriptor src, HTableDescriptor dst) {
        Map<ImmutableBytesWritable, ImmutableBytesWritable> srcMap = src.getValues();
        Iterator it = srcMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry)it.next();
            String key = Bytes.toString(((ImmutableBytesWritable) pairs.getKey()).get());
            String value = Bytes.toString(((ImmutableBytesWritable) pairs.getValue()).get());
            HTableDescriptorProxy.setValue(dst, key, value);
        }
    }
}
