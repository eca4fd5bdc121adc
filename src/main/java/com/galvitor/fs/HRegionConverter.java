/*
 * Builds HBase region descriptors from Dbserver tablet descriptions. A tablet's start and end keys
 * plus the table name become an HRegionInfo. The hosting server is found by asking the MapRHTable
 * for the host string of the tablet's cid; that string must be host:port and becomes a ServerName,
 * which toHRegionLocation pairs with the region info.
 */
package com.galvitor.fs;

import com.galvitor.fs.proto.Dbserver;

import java.io.IOException;

import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HRegionLocation;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.TableName;

public class HRegionConverter {

	/**
	 * The false argument marks the region as not split; keys are copied out of the tablet's
	 * ByteStrings.
	 */
	public static HRegionInfo toHRegionInfo(Dbserver.TabletDesc tablet, byte[] tableName) {
		// regionId is not known here; 0 is used
		return new HRegionInfo(TableName.valueOf(tableName), tablet.getStartKey().toByteArray(),
				tablet.getEndKey().toByteArray(), false, 0);
	}

	public static HRegionLocation toHRegionLocation(Dbserver.TabletDesc tablet,
			MapRHTable htable) throws IOException {
		// Resolving the server first means a bad host string throws before any region info is
		// built.
		ServerName sn = toServerName(tablet, htable);
		return new HRegionLocation(toHRegionInfo(tablet, htable.getName()), sn);
	}

	public static ServerName toServerName(Dbserver.TabletDesc tablet, MapRHTable htable)
			throws IOException {
		int cid = tablet.getFid().getCid();
		String host = htable.getServerForCid(cid);
		// we expect a host structured like <host>:<port>
		String[] tokens = host.split(":");
		// Exactly one colon is accepted: "node1:5660" splits into two tokens, while a bare host or
		// an IPv6 literal with several colons gives a token count other than 2 and is rejected.
		if (tokens == null || tokens.length != 2)
			throw new IOException("Bad host information for cid=" + cid
					+ ", host=" + host);
		int port;
		try {
			// A non-numeric or int-overflowing port such as "node1:abc" raises the same
			// IOException as a malformed host.
			port = Integer.parseInt(tokens[1]);
		} catch (NumberFormatException nfe) {
			throw new IOException("Bad host information for cid=" + cid
					+ ", host=" + host);
		}
		// startCode is not known here; -1 is used
		return ServerName.valueOf(tokens[0], port, ServerName.NON_STARTCODE);
	}
}
