/*
 * Compares the metadata of two HBase tables through HBaseAdminImpl and reports whether it matches
 * as a process exit code. ParseArgs fills the static fields srcPath, dstPath, metaTypeMask and
 * cmpmeta from the command line, and run then reads them. run passes the selected check bits to
 * compareTableMeta, which stops at the first difference it finds. main drives run through
 * ToolRunner, prints a message for the result and exits with the returned code.
 */
package com.galvitor.fs.hbase.tools.mapreduce;

import com.galvitor.fs.hbase.HBaseAdminImpl;
import com.galvitor.fs.tables.CFPermissions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.client.mapr.BaseTableMappingRules;
import org.apache.hadoop.hbase.client.mapr.TableMappingRulesFactory;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class DiffTablesMeta extends Configured implements Tool {

	/**
	 * Bit flags that are ORed together into a mask, and each check in compareTableMeta tests one
	 * bit. METATYPE_ALL sets every bit, since 1|2|4|8 = 15.
	 */
	public static final int METATYPE_NONE = 0;
	public static final int METATYPE_CFS = 1;
	public static final int METATYPE_ACES = 2;
	public static final int METATYPE_MAXVERSION = 4;
	public static final int METATYPE_ATTRS = 8;
	public static final int METATYPE_ALL = 15;

	/**
	 * These codes are returned by run and become the exit status of main.
	 */
	public static final int SAME_METADATA_RET = 0;
	public static final int DIFFERENT_METADATA_RET = 1;
	public static final int COMMAND_LINE_ERROR_RET = 2;
	public static final int SKIP_META_TEST = 3;
	
	/**
	 * Set by ParseArgs and read by run.
	 */
	static String srcPath = null;
	static String dstPath = null;
	
	static int metaTypeMask = METATYPE_NONE;
	static boolean cmpmeta = true;
	/**
	 * When true, unknown options are tolerated and the usage text of DiffTables is printed before
	 * this class's own usage.
	 */
	private boolean callFromDiffTables = true;
	
	public DiffTablesMeta(boolean callFromDiffTables) {
		this.callFromDiffTables = callFromDiffTables;	
	}

	/**
	 * Throws IOException if either table is missing. On a mismatch it prints which check failed
	 * and returns false. The finally block closes the admin on every path, including early returns
	 * and exceptions.
	 */
	public static boolean compareTableMeta(String src, String dst,
			int metaTypeMask) throws Exception {
		HBaseAdminImpl hadminImpl = null;
		try {
			Configuration conf = HBaseConfiguration.create();
			conf.set("hbase.table.namespace.mappings", "");
			BaseTableMappingRules tableMappingRule = TableMappingRulesFactory
					.create(conf);

			hadminImpl = new HBaseAdminImpl(conf, tableMappingRule);

			if (!hadminImpl.tableExists(src)) {
				throw new IOException("Table " + src + " doesn't exist.");
			}
			if (!hadminImpl.tableExists(dst)) {
				throw new IOException("Table " + dst + " doesn't exist.");
			}
			HTableDescriptor htdSrc = hadminImpl.getTableDescriptor(src);
			HTableDescriptor htdDst = hadminImpl.getTableDescriptor(dst);

			if ((metaTypeMask & METATYPE_CFS) > 0) {
				HColumnDescriptor[] hcdsSrc = htdSrc.getColumnFamilies();
				HColumnDescriptor[] hcdsDst = htdDst.getColumnFamilies();

				int size1 = hcdsSrc.length;
				int size2 = hcdsDst.length;
				
				// Sorting both arrays the same way lets index i pair up families. For example, src
				// [b, a] and dst [a, b] both become [a, b].
				Arrays.sort(hcdsSrc);
				Arrays.sort(hcdsDst);

				if (size1 != size2) {
					System.out.println("The column families sizes are different."
							+ " src has " + size1 + " cfs, but dst has " + size2 + " cfs.");
					return false;
				}

				// The counts already match here, so a pairwise name comparison over size1 entries
				// covers every family.
				for (int i = 0; i < size1; i++) {
					if (hcdsSrc[i].getNameAsString().compareTo(
							hcdsDst[i].getNameAsString()) != 0) {
						System.out.println("METATYPE_CFS is different.");
						return false;
					}
				}
			}
			if ((metaTypeMask & METATYPE_ACES) > 0) {
				Map<String, String> tablePermsSrc = hadminImpl
						.getTablePermissions(src);
				Map<String, String> tablePermsDst = hadminImpl
						.getTablePermissions(dst);

				// Equal sizes, together with every source key being present in dst with an equal
				// value, means the two maps are identical.
				int size1 = tablePermsSrc.size();
				int size2 = tablePermsDst.size();

				if (size1 != size2) {
					System.out
							.println("The Aces sizes of tablePerms are different.");
					return false;
				}

				for (String key : tablePermsSrc.keySet()) {
					if ((!tablePermsDst.containsKey(key))
							|| (tablePermsSrc.get(key).compareTo(
									tablePermsDst.get(key)) != 0)) {
						System.out.println("METATYPE_ACES of table is different.");
						return false;
					}

				}
				// Family-level ACEs are compared only when the column-family bit is also set.
				if ((metaTypeMask & METATYPE_CFS) > 0) {
					List<CFPermissions> cfPermsSrc = hadminImpl
							.getFamilyPermissions(src);
					List<CFPermissions> cfPermsDst = hadminImpl
							.getFamilyPermissions(dst);
					size1 = cfPermsSrc.size();
					size2 = cfPermsDst.size();
					if (size1 != size2) {
						System.out
								.println("The Aces sizes of column families are different.");
						return false;
					}
					// Both lists are ordered by family name so that the i-th entries refer to the
					// same family.
					Collections.sort(cfPermsSrc, new Comparator<CFPermissions>() {
						public int compare(CFPermissions c1, CFPermissions c2) {
							return c1.getFamily().compareTo(c2.getFamily());
						}
					  });
					Collections.sort(cfPermsDst, new Comparator<CFPermissions>() {
						public int compare(CFPermissions c1, CFPermissions c2) {
						  return c1.getFamily().compareTo(c2.getFamily());
						}
				      });
					for (int i = 0; i < size1; i++) {
						Map<String, String> cfPermSrc = cfPermsSrc.get(i)
								.getCfPermissions();
						Map<String, String> cfPermDst = cfPermsDst.get(i)
								.getCfPermissions();

						if (cfPermSrc.size() != cfPermDst.size()) {
							System.out
									.println("The Aces sizes of cfPerm are different.");
							return false;
						}
						for (String key : cfPermSrc.keySet()) {
							if ((!cfPermDst.containsKey(key))
									|| (cfPermSrc.get(key).compareTo(
											cfPermDst.get(key)) != 0)) {
								System.out
										.println("METATYPE_ACES of column families is different.");
								return false;
							}

						}
					}
				}
			}

			// Max versions are compared by sorted position. Family names are checked only if the
			// column-family bit was also requested.
			if ((metaTypeMask & METATYPE_MAXVERSION) > 0) {
				HColumnDescriptor[] hcdsSrc = htdSrc.getColumnFamilies();
				HColumnDescriptor[] hcdsDst = htdDst.getColumnFamilies();

				int size1 = hcdsSrc.length;
				int size2 = hcdsDst.length;
				if (size1 != size2) {
					System.out
							.println("The column families sizes are different.");
					return false;
				}
			
				Arrays.sort(hcdsSrc);
				Arrays.sort(hcdsDst);
					
				for (int i = 0; i < size1; i++) {
					int maxVersionsSrc = hcdsSrc[i].getMaxVersions();
					int maxVersionsDst = hcdsDst[i].getMaxVersions();
					if (maxVersionsSrc != maxVersionsDst) {
						System.out.println("METATYPE_MAXVERSION is different.");
						return false;
					}

				}
			}
		} finally {

			if (hadminImpl != null) {
				hadminImpl.close();
			}
		}

		return true;

	}

	/**
	 * Options are matched case-insensitively, and -src, -dst and -cmpmeta consume the following
	 * argument. Because printUsage exits the JVM, a missing value or a help flag ends the process
	 * before anything is returned.
	 */
	private boolean ParseArgs(String[] args) {
		for (int i = 0; i < args.length; i++) {

			if (args[i].equals("-h") || args[i].startsWith("--h")) {
				printUsage();
				return false;
			}

			if (args[i].equalsIgnoreCase("-src")) {
				if (i + 1 >= args.length) printUsage();
				srcPath = args[++i];
			} else if (args[i].equalsIgnoreCase("-dst")) {
				if (i + 1 >= args.length) printUsage();
				dstPath = args[++i];
			} else if (args[i].equalsIgnoreCase("-columns")) {
				metaTypeMask |= METATYPE_CFS;
			} else if (args[i].equalsIgnoreCase("-Aces")) {
				metaTypeMask |= METATYPE_ACES;
			} else if (args[i].equalsIgnoreCase("-maxversions")) {
				metaTypeMask |= METATYPE_MAXVERSION;
			} else if (args[i].equalsIgnoreCase("-cmpmeta")) {
				if (i + 1 >= args.length) printUsage();
				String cmpmetaString = args[++i];
				// Any value other than true or false leaves cmpmeta unchanged.
				if (cmpmetaString.equalsIgnoreCase("false")) {
					cmpmeta = false;
				} else if (cmpmetaString.equalsIgnoreCase("true")) {
					cmpmeta = true;
				}
			} else { 
				// unknown options are left to DiffTables when called from there
				if (!callFromDiffTables){
					printUsage();
				}
			}
		}
		// Both table names are required. Without them the process prints usage and exits.
		if(srcPath == null || dstPath == null) {
			printUsage();
		}
		return true;
	}

	/**
	 * Prints to stderr and then calls System.exit(1), so this method never returns to its caller.
	 */
	private void printUsage() {
		if(callFromDiffTables){
			DiffTables.printUsage(null);
		}
		System.err
				.println("Usage: hbase DiffTablesMeta -src tableA -dst tableB [options]. ");
		System.err.println("Options:");
		System.err
				.println("  [-cmpmeta] <true|false> by default it's true");
		System.err.println("  [-columns] compare column families");
		System.err.println("  [-Aces] compare Aces");
		System.err.println("  [-maxversions] compare max versions");

		System.err.println("By default checks all of them. ");
		System.exit(1);
	}

	/**
	 * When cmpmeta is false, run returns SKIP_META_TEST without contacting the cluster. If no
	 * check flag was given, the mask is 0 and is widened to METATYPE_ALL (15).
	 */
	public int run(String[] args) throws Exception {
		ParseArgs(args);
		if (!cmpmeta) {
			return SKIP_META_TEST;
		}

		return (compareTableMeta(srcPath, dstPath,
				(metaTypeMask == METATYPE_NONE) ? METATYPE_ALL : metaTypeMask)) ? SAME_METADATA_RET: DIFFERENT_METADATA_RET;
	}
	
	static Configuration config = null;

	/**
	 * Any exception is reported with a stack trace and mapped to COMMAND_LINE_ERROR_RET.
	 * SKIP_META_TEST prints no message, and the exit status always equals the final code.
	 */
	public static void main(String[] args) throws Exception {

		int ret = 0;
		try {
			// The flag is set to false for standalone use, so an unknown option prints usage and
			// exits.
			ret = ToolRunner.run(HBaseConfiguration.create(), new DiffTablesMeta(false), args);
			if (ret == COMMAND_LINE_ERROR_RET){
				System.out.println("Please check command line again and use correct format.");
			} else if (ret == SAME_METADATA_RET){
				System.out.println("DiffTablesMeta completed. Metadata of the two tables is same.");
			} else if (ret == DIFFERENT_METADATA_RET){
				System.err.println("ERROR: Metadata is different!");
			}
		} catch (Exception e) {
			ret = COMMAND_LINE_ERROR_RET;
			e.printStackTrace();
		}
		System.exit(ret);
	}

}
