/* Stand-in for MapR's fork of the HBase client class org.apache.hadoop.hbase.client.AsyncProcess, which the fork makes
 * public because ClusterConnection.getAsyncProcess() names it. MapR-DB tables do not batch through it (the
 * MapR connection's getAsyncProcess() throws), so it has no members. */
package org.apache.hadoop.hbase.client;

public class AsyncProcess {
}
