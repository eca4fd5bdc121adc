package com.galvitor.fs.hbase;

import com.galvitor.fs.MapRHTable;
import com.galvitor.fs.proto.Dbserver;

import java.io.IOException;

import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HRegionLocation;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.TableName;

/**
 * This class provides a set of helper methods to convert between HRegion related NoSQL Objects and their HBase equivalent
 */
public class HRegionConverter {

    /**
     * Convert Tablet description to HRegionInfo
     * @param tablet Tablet description to convert
     * @param tableName name of the table the tablet belongs to
     * @return HRegionInfo
     */
    public static HRegionInfo toHRegionInfo(Dbserver.TabletDesc tablet, byte[] tableName) {
        // The region is built as not split with region id 0. Start and end keys are copied byte
        // for byte from the tablet.
        return new HRegionInfo(TableName.valueOf(tableName), tablet.getStartKey().toByteArray(), tablet.getEndKey().toByteArray(), false, 0);
    }
    
    /**
     * Convert Tablet description to HRegionLocation
     * @param tablet Tablet description to convert
     * @param htable MapRHTable instance for the table this tablet belongs to
     * @return HRegionLocation
     */
    public static HRegionLocation toHRegionLocation(Dbserver.TabletDesc tablet, MapRHTable htable) throws IOException {
        // Fails with IOException before the region info is built if the tablet's server address
        // cannot be parsed.
        ServerName sn = HRegionConverter.toServerName(tablet, htable);
        return new HRegionLocation(HRegionConverter.toHRegionInfo(tablet, htable.getName()), sn);        
    }

    /**
     * Convert ID of the tablet container to ServerName
     * @param tablet Tablet description to convert
     * @param htable MapRHTable instance for the table this tablet belongs to
     * @return ServerName
     */
    public static ServerName toServerName(Dbserver.TabletDesc tablet, MapRHTable htable) throws IOException {
        int cid = tablet.getFid().getCid();
        String host = htable.getServerForCid(cid);
        // The server string must hold exactly one colon, host then port. For example "node1:1234"
        // gives host "node1" and port 1234. A string with no colon or with several colons is
        // rejected.
        String[] tokens = host.split(":");
        if (tokens == null || tokens.length != 2) {
            throw new IOException("Bad host information for cid=" + cid + ", host=" + host);
        }
        int port;
        try {
            port = Integer.parseInt(tokens[1]);
        }
        catch (NumberFormatException nfe){ 
            throw new IOException("Bad host information for cid=" + cid + ", host=" + host);
        }
        // The server's start code is not known here, so the placeholder start code is used.
        return ServerName.valueOf(tokens[0], port, ServerName.NON_STARTCODE);
        
    }

}
