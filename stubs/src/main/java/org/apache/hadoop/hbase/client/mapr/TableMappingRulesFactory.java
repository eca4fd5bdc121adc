/* Stand-in for MapR's fork of the HBase client class org.apache.hadoop.hbase.client.mapr.TableMappingRulesFactory:
 * builds the table mapping rules of a configuration. */
package org.apache.hadoop.hbase.client.mapr;

import org.apache.hadoop.conf.Configuration;

public class TableMappingRulesFactory {
  public static BaseTableMappingRules create(Configuration conf) {
    return new BaseTableMappingRules(conf);
  }
}
