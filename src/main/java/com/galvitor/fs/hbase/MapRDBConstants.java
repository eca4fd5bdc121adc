/*
 * Holds shared constants for table-list metadata: boolean strings, a default block size in bytes,
 * the table-list path, and UTF-8 byte names for a column family, columns and stored true/false
 * cell values; implementers also inherit MapRConstants.
 */
package com.galvitor.fs.hbase;

import com.galvitor.fs.jni.MapRConstants;

import org.apache.hadoop.hbase.util.Bytes;

public interface MapRDBConstants extends MapRConstants {
    public static final String FALSE = Boolean.FALSE.toString();
    public static final String TRUE = Boolean.TRUE.toString();
    public static final int DEFAULT_BLOCKSIZE =  8192; // Bytes
    public static final String MAPR_UUID = "MAPR_UUID";
    public static final String DB_META_TABLE = "/var/mapr/df.db/table-list";
    /**
     * Though written without modifiers, interface fields are implicitly public, static and final.
     */
    static final byte[] DB_META_TABLE_BYTES = Bytes.toBytes(DB_META_TABLE);
    static final byte[] DEFAULT_CF = Bytes.toBytes("DefaultCf");
    static final byte[] FID_COL = Bytes.toBytes("fid");
    static final byte[] COMMITTED_COL = Bytes.toBytes("committed");
    static final byte[] TRUE_VALUE = Bytes.toBytes("true");
    static final byte[] FALSE_VALUE = Bytes.toBytes("false");
}
