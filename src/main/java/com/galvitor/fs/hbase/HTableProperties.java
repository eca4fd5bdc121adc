/*
 * Keeps per-table HBase descriptor properties in a static in-memory map keyed by a normalized
 * table path, and falls back to a fixed set of defaults for keys a table never set. Paths not
 * already under /mapr/ are prefixed with /mapr/ and the first configured cluster name, so both
 * spellings of a table share one entry. Keys and values are stored as byte wrappers of UTF-8
 * strings. Public accessors synchronize on one shared lock while reading or changing the map, and
 * addPropertiesToTableDescriptor copies a table's explicit entries onto a descriptor.
 */
package com.galvitor.fs.hbase;

import com.galvitor.fs.ClusterConf;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.util.Bytes;

public class HTableProperties implements MapRDBConstants{
    public static final String DISABLED = "DISABLED";
    /**
     * Values returned by getTableProperty when a table has no map or no entry for the key;
     * addPropertiesToTableDescriptor does not copy them onto descriptors.
     */
    private static final Map<ImmutableBytesWritable, ImmutableBytesWritable> DEFAULT_TABLE_PROPERTIES =
            new HashMap<ImmutableBytesWritable, ImmutableBytesWritable>();
    /**
     * Maps a normalized path to that table's explicit properties; entries are created lazily by
     * the setters and dropped by removeProperties.
     */
    private static Map<String, Map <ImmutableBytesWritable, ImmutableBytesWritable>> tableProperties = new HashMap<>();
    private static Object tbl_prop_lock = new Object();
    
    
    static {
        putVal(DEFAULT_TABLE_PROPERTIES, DISABLED, FALSE);
        putVal(DEFAULT_TABLE_PROPERTIES, "DEFERRED_LOG_FLUSH", FALSE);
        putVal(DEFAULT_TABLE_PROPERTIES, "MAX_FILESIZE", String.valueOf(HConstants.DEFAULT_MAX_FILE_SIZE));  // 10 gig default split
        putVal(DEFAULT_TABLE_PROPERTIES, "MEMSTORE_FLUSHSIZE", String.valueOf(HTableDescriptor.DEFAULT_MEMSTORE_FLUSH_SIZE));
        putVal(DEFAULT_TABLE_PROPERTIES, "READONLY", FALSE);
        putVal(DEFAULT_TABLE_PROPERTIES, "SPLIT_POLICY", "");
    }
         
    public static void addPropertiesToTableDescriptor(final Path table, final HTableDescriptor desc) {
        synchronized(tbl_prop_lock) {
            Map <ImmutableBytesWritable, ImmutableBytesWritable> props = getProps(table);
            if(props != null) {   
                for (ImmutableBytesWritable key : props.keySet()) {
                        HTableDescriptorProxy.setValue(desc, key.get(), props.get(key).get());
                }
            }
        }
    }

    public static void removeProperties(final Path table) {
        synchronized(tbl_prop_lock) {
            String path = convertPath(table.toUri().getPath());
            tableProperties.remove(path);
        }
    }

    public static String getTableProperty(final Path table, final String key) {
        return getTableProperty(table, new ImmutableBytesWritable(Bytes.toBytes(key)));
    }
        
    public static String getTableProperty(final Path table, final ImmutableBytesWritable key) {

        synchronized(tbl_prop_lock) {
            Map <ImmutableBytesWritable, ImmutableBytesWritable> props = getProps(table);
            ImmutableBytesWritable value = null;
            // Falls back to the default when the table has no map or lacks the key. For example,
            // an unset MAX_FILESIZE yields the decimal string of HConstants.DEFAULT_MAX_FILE_SIZE,
            // and a key with neither an entry nor a default gives null.
            if(props == null || ((value = (props.get(key))) == null)) {
            value = DEFAULT_TABLE_PROPERTIES.get(key);
            return  value != null ? Bytes.toString(value.get()):null;
            }
            return Bytes.toString(value.get());
        }
    }

    public static void setTableProperty(final Path table, final String key, final String value) {
        synchronized(tbl_prop_lock) {
            Map <ImmutableBytesWritable, ImmutableBytesWritable> props = getProps(table);
            // The first set for a table creates and registers its map, so later sets and gets on
            // any equivalent path see the same map.
            if(props == null) {
            props = new HashMap<ImmutableBytesWritable, ImmutableBytesWritable>();
            setProps(table, props); 
            }
            putVal(props, key, value);
        }
    }
    public static void setTableProperties(final Path table, final Map<ImmutableBytesWritable, ImmutableBytesWritable> tmap) {
    	synchronized(tbl_prop_lock) {
    		Map <ImmutableBytesWritable, ImmutableBytesWritable> props = getProps(table);
    		if(props == null) {
    			props = new HashMap<ImmutableBytesWritable, ImmutableBytesWritable>();
    			setProps(table, props); 
    		}
    		// Entries are merged into the existing map and overwrite equal keys; the caller's
    		// wrapper objects are stored as given, not copied.
    		for (ImmutableBytesWritable key : tmap.keySet()) {
    			props.put(key, tmap.get(key));
    		}
    	}
    }

    public static String getColumnProperty(final Path table, String cf, String key) {
        synchronized(tbl_prop_lock) {
            return  cf;
        }
    }

    public static void setColumnProperty(final Path table, String cf, String key, String value) {
        synchronized(tbl_prop_lock) {
        }
    }

    //Utils
    
    protected static Map<ImmutableBytesWritable, ImmutableBytesWritable> getProps(final Path table) {
        // Callers must already hold tbl_prop_lock, because the shared HashMap has no
        // synchronization of its own.
        String path = convertPath(table.toUri().getPath());
        return tableProperties.get(path);
    }

    protected static void setProps(final Path table, Map<ImmutableBytesWritable, ImmutableBytesWritable> props) {
        String path = convertPath(table.toUri().getPath());
        tableProperties.put(path, props);
    }

    /**
     * Example: "/t1" with a first cluster named c1 becomes "/mapr/c1/t1", while "/mapr/c1/t1" is
     * unchanged; with no configured clusters the path is returned as is. A new ClusterConf is
     * created on every call.
     */
    protected static String convertPath(String path) {
        String newPath = path;

        if (!newPath.matches("^/mapr/.+")) {
            ClusterConf cc = new ClusterConf();
            List<ClusterConf.ClusterEntry> list = cc.getClusterList();
            if(list != null && list.size() > 0) {
                newPath = "/mapr/"+list.get(0).getClusterName()+path;
            }
        }
        return newPath;
    }
    
    /**
     * Encodes both key and value as UTF-8 bytes; ImmutableBytesWritable keys compare by content,
     * so equal strings map to the same entry.
     */
    protected static void putVal(Map<ImmutableBytesWritable, ImmutableBytesWritable> map, String key, String value) {
        putVal(map, new ImmutableBytesWritable(Bytes.toBytes(key)), value);
    }
    
   protected static void putVal(Map<ImmutableBytesWritable, ImmutableBytesWritable> map, ImmutableBytesWritable key, String value) {
        map.put(key, new ImmutableBytesWritable(Bytes.toBytes(value)));
    }
}
