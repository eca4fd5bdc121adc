/*
 * Scans the HBase table named on the command line with a KeySamplingFilter applied, prints each
 * row the scan returns, then prints how many rows arrived.
 */
package com.galvitor.fs.hbase.filter;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;

public class TestKeySamplingFilter {	
	
	public static void main(String[] args) throws Exception {
		if (args.length < 1){
			System.err.println("Usage: hbase TestKeySamplingFilter tablename\n");
			System.exit(1);
		}
		Configuration conf = new Configuration();
		// The table name is turned into bytes with the platform's default charset.
		HTable table = new HTable(conf, args[0].getBytes());
		Scan scan = new Scan();
		scan.setFilter(new KeySamplingFilter());
		ResultScanner scanner = table.getScanner(scan);
		// The scanner returns null once no rows are left, which ends the loop; cnt counts the rows
		// printed.
		Result res = scanner.next();
		int cnt = 0;
		while (res != null){
			System.out.println(res.toString());
			res = scanner.next();
			cnt++;
		}
        System.out.println("Total " + cnt + " segment keys received.\n");
		table.close();
	}

}
