/*
 * Runs JUnit tests on a live cluster. They check whether HBase table operations are allowed or
 * refused, depending on the security policy tagged on the volume that holds the table. The
 * @BeforeClass step uses cluster command-line calls to create or update two policies: one whose
 * read and write access lists name u:root, and one whose lists hold !u:root. It then waits and
 * recreates one volume per policy, and @AfterClass removes both volumes. Each test opens its own
 * connection, creates a table under one volume's path, runs put, checkAndPut, get, scan, increment
 * and append, and asserts they succeed on the permitted volume or throw on the other.
 */
package com.galvitor.fs.hbase.test;

import com.galvitor.fs.utils.ssh.RunCommand;
import com.galvitor.fs.utils.ssh.TestCluster;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import java.io.IOException;
import java.io.InterruptedIOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Append;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Increment;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Category(ClusterTest.class)
public class TestBinarySecurityPolicyEnforcement extends BaseTest {

	/**
	 * Static names filled in only by prep and read by the tests and cleanup, so they are null
	 * until prep has run; each path is its name prefixed with "/", e.g. "voltaggedok" gives
	 * "/voltaggedok".
	 */
	private static String VOLUME_TAGGED_OK = null;
	private static String VOLUME_TAGGED_NOACCESS = null;
	private static String VOLUME_TAGGED_OK_PATH = null;
	private static String VOLUME_TAGGED_NOACCESS_PATH = null;

	/**
	 * Policy names passed to createTaggedVolume as the -securitypolicy value, which binds each
	 * volume to one policy.
	 */
	private static String SECURITY_POLICY_ENFORCE_OK = null;
	private static String SECURITY_POLICY_ENFORCE_NOTALLOWED = null;
	/**
	 * Family and qualifiers shared by both tests; each test also declares a local
	 * COLUMN_FAMILY_NAME with the same bytes, which shadows this field inside the test.
	 */
	private static final byte[] COLUMN_FAMILY_NAME = Bytes.toBytes("address");
	private static final byte[] COLUMN1_NAME = Bytes.toBytes("city");
	private static final byte[] COLUMN2_NAME = Bytes.toBytes("number");

	/**
	 * Row keys reused in both tests; the scan check in testVolBinaryOK accepts only these two
	 * keys.
	 */
	private static final String ROW1 = "rowKey1";
	private static final String ROW2 = "rowKey2";

	private static final Logger _logger = LoggerFactory
			.getLogger(TestBinarySecurityPolicyEnforcement.class);

	/**
	 * Order matters: policies must exist before createTaggedVolume names them, so both are set up
	 * first, then the volumes are built, with fixed waits in between.
	 */
	@BeforeClass
	public static void prep() throws Exception {
		int exitCode = 0;

		// Security policy names
		SECURITY_POLICY_ENFORCE_OK = "spenforceok";
		SECURITY_POLICY_ENFORCE_NOTALLOWED = "spenforcenotallowed";

		// Volume names
		VOLUME_TAGGED_OK = "voltaggedok";
		VOLUME_TAGGED_NOACCESS = "voltaggednoaccess";

		// Volume Paths
		VOLUME_TAGGED_OK_PATH = "/" + VOLUME_TAGGED_OK;
		VOLUME_TAGGED_NOACCESS_PATH = "/" + VOLUME_TAGGED_NOACCESS;

		_logger.info("Setting CLDB to global PBS master");

		// Security Policy that allows access
		_logger.info("Checking if security policy "
				+ SECURITY_POLICY_ENFORCE_OK + " exists");

		// The info command's exit code picks the branch: nonzero means the policy is missing and
		// it is created, while zero means it exists and modify forces the same tagging, access
		// control and access lists.
		exitCode = TestCluster.runCommand(
				"maprcli security policy info -columns policyname -name "
						+ SECURITY_POLICY_ENFORCE_OK).getExitCode();
		if (exitCode != 0) {
			_logger.info("Security policy " + SECURITY_POLICY_ENFORCE_OK
					+ " does not exist, creating");
			TestCluster
					.runCommand("maprcli security policy create -name "
							+ SECURITY_POLICY_ENFORCE_OK
							+ " -allowtagging true -accesscontrol Armed -readaces 'u:root' -writeaces 'u:root'");
		} else {
			_logger.info("Security policy " + SECURITY_POLICY_ENFORCE_OK
					+ " exists, setting allowtagging=true, accesscontrol=Armed, readaces|writeaces=u:root");
			TestCluster.runCommand("maprcli security policy modify -name "
					+ SECURITY_POLICY_ENFORCE_OK
					+ " -wiresecurityenabled true -allowtagging true -accesscontrol Armed  -readaces 'u:root' -writeaces 'u:root'");
		}

		// Security Policy that denies access
		_logger.info("Checking if security policy "
				+ SECURITY_POLICY_ENFORCE_NOTALLOWED + " exists");

		// Same create-or-modify pattern, but the access lists hold !u:root, so this policy denies
		// the root user both reads and writes.
		exitCode = TestCluster.runCommand(
				"maprcli security policy info -columns policyname -name "
						+ SECURITY_POLICY_ENFORCE_NOTALLOWED).getExitCode();
		if (exitCode != 0) {
			_logger.info("Security policy "
					+ SECURITY_POLICY_ENFORCE_NOTALLOWED
					+ " does not exist, creating");
			TestCluster
					.runCommand("maprcli security policy create -name "
							+ SECURITY_POLICY_ENFORCE_NOTALLOWED
							+ " -allowtagging true -accesscontrol Armed -readaces '!u:root' -writeaces '!u:root'");
		} else {
			_logger.info("Security policy "
					+ SECURITY_POLICY_ENFORCE_NOTALLOWED
					+ " already exists, setting allowtagging=true, accesscontrol=Armed, readaces|writeaces=!u=root");
			TestCluster.runCommand("maprcli security policy modify -name "
					+ SECURITY_POLICY_ENFORCE_NOTALLOWED
					+ " -allowtagging true -accesscontrol Armed -readaces '!u:root'  -writeaces '!u:root'");
		}


		// Fixed 45-second pause after the policy commands; together with the one after volume
		// creation, prep takes at least 90 seconds before any test runs.
		Thread.sleep(45000);

		// Create one volume tagged with each security policy
		createTaggedVolume(VOLUME_TAGGED_OK, VOLUME_TAGGED_OK_PATH,
				SECURITY_POLICY_ENFORCE_OK);

		// The second volume gets the denying policy; every table that testPutVolBinaryDenied
		// creates lives under its path.
		createTaggedVolume(VOLUME_TAGGED_NOACCESS, VOLUME_TAGGED_NOACCESS_PATH,
				SECURITY_POLICY_ENFORCE_NOTALLOWED);

		Thread.sleep(45000);
	}

	@AfterClass
	public static void cleanup() throws Exception {
		// Both volumes are removed by name; the tests delete their own tables before this runs.
		removeVolume(VOLUME_TAGGED_OK);
		removeVolume(VOLUME_TAGGED_NOACCESS);
	}

	/**
	 * Creates "/voltaggedok/testtable1" on the permitted volume and checks both the success of
	 * each operation and the data it returns.
	 */
	@Test
	public void testVolBinaryOK() throws Exception {
		// Table and column names
		String TABLE_NAME = "testtable1";
		String COLUMN_FAMILY_NAME_STRING = "address";
		byte[] COLUMN_FAMILY_NAME = Bytes.toBytes(COLUMN_FAMILY_NAME_STRING);

		int exitCode = 0;
		String city = "";

		String TABLE_PATH_OK = VOLUME_TAGGED_OK_PATH + "/" + TABLE_NAME;

		Configuration conf = HBaseConfiguration.create();
		Connection connection = ConnectionFactory.createConnection(conf);
		Admin admin = connection.getAdmin();
		// The table name is the full path under the volume's mount point, which places the table
		// inside the tagged volume.
		TableName tname = TableName.valueOf(Bytes.toBytes(TABLE_PATH_OK));
		HTableDescriptor tableDescriptor = new HTableDescriptor(tname);
		tableDescriptor.addFamily(new HColumnDescriptor(COLUMN_FAMILY_NAME));

		admin.createTable(tableDescriptor);

		Table table = connection.getTable(TableName.valueOf(Bytes
				.toBytes(TABLE_PATH_OK)));

		_logger.info("Created table " + table.getName() + " with CF "
				+ COLUMN_FAMILY_NAME_STRING);

		_logger.info("Adding data to table " + TABLE_PATH_OK + " using PUT");

		Put put1 = new Put(Bytes.toBytes(ROW1));
		long num1 = 1L;
		put1.addColumn(COLUMN_FAMILY_NAME, COLUMN1_NAME, Bytes.toBytes("Sunnyvale"));
		put1.addColumn(COLUMN_FAMILY_NAME, COLUMN2_NAME, Bytes.toBytes(num1));
		table.put(put1);

		_logger.info("Verifying data exists in table " + TABLE_PATH_OK
				+ ", column " + Bytes.toString(COLUMN1_NAME) + " using checkAndPut");
		// This should fail for ROW1, which already exists
		boolean isSuccessful = false;

		try {
			// A null expected value makes checkAndPut write only when the city cell is absent;
			// ROW1 was just written, so the expected result is false.
			isSuccessful = table.checkAndPut(Bytes.toBytes(ROW1), COLUMN_FAMILY_NAME,
					COLUMN1_NAME, null, put1);

			if (isSuccessful) { // Success means row1 does not exist
				_logger.info("ERROR: CheckAndPut for " + ROW1
						+ " succeeded, should have failed");
			} else {
				_logger.info("SUCCESS: CheckAndPut for " + ROW1
						+ " failed, data already exists, as expected");
			}
			// A failed assertion throws AssertionError, an Error rather than an Exception, so it
			// escapes the catch below instead of becoming exitCode 1.
			Assert.assertEquals(isSuccessful, false);
			exitCode = 0;
		} catch (Exception e) {
			exitCode = 1;
		}

		Assert.assertEquals(0, exitCode);

		_logger.info("Verifying data does not exist in table " + TABLE_PATH_OK
				+ ", column " + Bytes.toString(COLUMN2_NAME) + " using checkAndPut");

		Put put21 = new Put(Bytes.toBytes(ROW2));
		long num2 = 2L;
		put21.addColumn(COLUMN_FAMILY_NAME, COLUMN1_NAME, Bytes.toBytes("San Jose"));
		put21.addColumn(COLUMN_FAMILY_NAME, COLUMN2_NAME, Bytes.toBytes(num2));

		try {
			// ROW2 has no cells yet, so the null check passes and put21 is written, leaving the
			// table with exactly two rows.
			isSuccessful = table.checkAndPut(Bytes.toBytes(ROW2), COLUMN_FAMILY_NAME,
					COLUMN1_NAME, null, put21);

			if (isSuccessful) {
				_logger.info("SUCCESS: OK: CheckAndPut for " + ROW2
						+ " succeeded");
			} else {
				_logger.info("ERROR: CheckAndPut for " + ROW2
						+ " failed, data already exists");
			}
			Assert.assertEquals(isSuccessful, true);
			exitCode = 0;
		} catch (Exception e) {
			exitCode = 1;
		}

		Assert.assertEquals(0, exitCode);

		try {
			_logger.info("Performing a GET on table " + TABLE_PATH_OK);
			Get get = new Get(Bytes.toBytes(ROW1));
			Result getResult = table.get(get);
			city = Bytes.toString(getResult.getValue(COLUMN_FAMILY_NAME,
					COLUMN1_NAME));
			// Bytes.toLong decodes the 8-byte big-endian value written from num1, giving 1.
			long num = Bytes.toLong(getResult.getValue(COLUMN_FAMILY_NAME,
					COLUMN2_NAME));

			_logger.info("Get a single row by row key before increment");
			_logger.info(ROW1 + ":" + "City:" + city + ", Num:" + num);

			Assert.assertEquals(city, "Sunnyvale");
			Assert.assertEquals(num, num1);

			exitCode = 0;
		} catch (Exception e) {
			exitCode = 1;
		}

		Assert.assertEquals(0, exitCode);

		_logger.info("Scan for all cities and house numbers:");

		try {
			Scan scan = new Scan();
			ResultScanner scanner = table.getScanner(scan);
			String key;
			byte[] valueBytes;
			byte[] numBytes;

			// Row order is not relied on; each row is matched by key, and any key other than ROW1
			// or ROW2 fails through assertFalse(true).
			for (Result row : scanner) {
				key = Bytes.toString(row.getRow());
				valueBytes = row.getValue(COLUMN_FAMILY_NAME,
						COLUMN1_NAME);
				numBytes = row.getValue(COLUMN_FAMILY_NAME,
						COLUMN2_NAME);

				_logger.info("Key:" + key + ", City:" + Bytes.toString(valueBytes) + ", Num:" + Bytes.toLong(numBytes));
				if (key.equals(ROW1)) {
					Assert.assertEquals(Bytes.toString(valueBytes),
							"Sunnyvale");
					Assert.assertEquals(Bytes.toLong(numBytes),
							num1);
				} else if (key.equals(ROW2)) {
					Assert.assertEquals(Bytes.toString(valueBytes),
							"San Jose");
					Assert.assertEquals(Bytes.toLong(numBytes),
							num2);
				} else {
					Assert.assertFalse(true);
				}
			}
			scanner.close();
			exitCode = 0;
		} catch (Exception e) {
			exitCode = 1;
		}

		Assert.assertEquals(0, exitCode);

		// Increment works on the 8-byte long encoding written by Bytes.toBytes(long): 1 + 1 = 2.
		Increment increment = new Increment(Bytes.toBytes(ROW1));
		increment.addColumn(COLUMN_FAMILY_NAME, COLUMN2_NAME, 1);

		// This and the later get and append are outside any try, so an exception here fails the
		// test directly.
		table.increment(increment);

		Get get2 = new Get(Bytes.toBytes(ROW1));
		Result getResult2 = table.get(get2);
		city = Bytes.toString(getResult2.getValue(COLUMN_FAMILY_NAME, COLUMN1_NAME));
		long num = Bytes.toLong(getResult2.getValue(COLUMN_FAMILY_NAME,
				COLUMN2_NAME));

		_logger.info("Get a single row by row key after increment");
		_logger.info(ROW1 + ":" + "City:" + city + ", Num:" + num);

		Assert.assertEquals(city, "Sunnyvale");
		Assert.assertEquals(num, 2);

		// Append concatenates bytes onto existing cells: "Sunnyvale" + " City" gives "Sunnyvale
		// City". The number cell grows from 8 to 16 bytes, and Bytes.toLong reads only the first
		// 8, so it still decodes to 2.
		Append append = new Append(Bytes.toBytes(ROW1));
		append.add(COLUMN_FAMILY_NAME, COLUMN1_NAME, Bytes.toBytes(" City"));
		append.add(COLUMN_FAMILY_NAME, COLUMN2_NAME, Bytes.toBytes(num));

		Result appendResult = table.append(append);
		city = Bytes.toString(appendResult.getValue(COLUMN_FAMILY_NAME,
				COLUMN1_NAME));
		num = Bytes.toLong(appendResult.getValue(COLUMN_FAMILY_NAME,
				COLUMN2_NAME));

		_logger.info("Get a single row by row key after appending to " + ROW1);
		_logger.info(ROW1 + ":" + "City:" + city + ", Num:" + num);

		Assert.assertEquals(city, "Sunnyvale City");
		Assert.assertEquals(num, 2);

		_logger.info("Deleting table " + TABLE_PATH_OK);
		// HBase requires a table to be disabled before deleteTable; the table, admin and
		// connection are then closed in that order.
		admin.disableTable(table.getName());
		admin.deleteTable(table.getName());
		table.close();
		admin.close();
		connection.close();
	}

	/**
	 * Creates "/voltaggedok"'s counterpart "/voltaggednoaccess/testtable2" on the denying volume;
	 * table creation and deletion run outside any try and are expected to succeed, while each data
	 * operation must throw.
	 */
	@Test
	public void testPutVolBinaryDenied() throws Exception {
		// Table and column names
		String TABLE_NAME = "testtable2";
		String COLUMN_FAMILY_NAME_STRING = "address";
		byte[] COLUMN_FAMILY_NAME = Bytes.toBytes(COLUMN_FAMILY_NAME_STRING);

		int exitCode = 0;

		String TABLE_PATH_NOACCESS = VOLUME_TAGGED_NOACCESS_PATH + "/"
				+ TABLE_NAME;

		// Table "access denied" operations

		Configuration conf = HBaseConfiguration.create();
		Connection connection = ConnectionFactory.createConnection(conf);
		Admin admin = connection.getAdmin();
		TableName tname = TableName.valueOf(Bytes.toBytes(TABLE_PATH_NOACCESS));
		HTableDescriptor tableDescriptor = new HTableDescriptor(tname);
		tableDescriptor.addFamily(new HColumnDescriptor(COLUMN_FAMILY_NAME));

		admin.createTable(tableDescriptor);

		Table tableNoAccess = connection.getTable(TableName.valueOf(Bytes
				.toBytes(TABLE_PATH_NOACCESS)));

		_logger.info("Created table " + tableNoAccess.getName() + " with CF "
				+ COLUMN_FAMILY_NAME_STRING);

		_logger.info("Adding data to table " + TABLE_PATH_NOACCESS
				+ " using PUT");

		Put put1_noaccess = new Put(Bytes.toBytes(ROW1));
		long num1 = 1;
		put1_noaccess.addColumn(COLUMN_FAMILY_NAME, COLUMN1_NAME, Bytes
				.toBytes("Sunnyvale"));
		put1_noaccess.addColumn(COLUMN_FAMILY_NAME, COLUMN2_NAME,
				Bytes.toBytes(num1));

		// All the following operations should fail
		// The JUnit Assert statements verify the failures

		// Add data
		exitCode = 0;
		try {
			// Only InterruptedIOException counts as the expected denial; any other exception
			// propagates out of the method and fails the test.
			tableNoAccess.put(put1_noaccess);
			exitCode = 1;
			_logger.info("PUT unexpectedly succeeds when it should fail");
		} catch (InterruptedIOException e) {
			exitCode = 0;
			_logger.info("PUT fails as expected with InterruptedIOException: "
					+ e.getMessage());
		}
		Assert.assertEquals(exitCode, 0);

		try {
			_logger.info("Performing a GET on table " + TABLE_PATH_NOACCESS);
			Get get = new Get(Bytes.toBytes(ROW1));
			// Any IOException from the get is accepted as the denial.
			tableNoAccess.get(get);
			exitCode = 1;
		} catch (IOException e) {
			exitCode = 0;
		}

		Assert.assertEquals(0, exitCode);

		_logger.info("Scan for all cities and house numbers:");

		try {
			Scan scan = new Scan();
			// The check passes only if opening or iterating the scanner throws; a scan that
			// completes, even with zero rows, sets exitCode to 1.
			ResultScanner scanner = tableNoAccess.getScanner(scan);

			for (Result row : scanner) {
					_logger.info("SCAN on denied table obtained key "
							+ Bytes.toString(row.getRow()));
			}
			scanner.close();
			exitCode = 1;
		} catch (Exception e) {
			exitCode = 0;
		}

		Assert.assertEquals(0, exitCode);

		Increment increment_noaccess = new Increment(Bytes.toBytes(ROW1));
		increment_noaccess.addColumn(COLUMN_FAMILY_NAME, COLUMN2_NAME, 1);

		try {
			// The row was never written, so this increment is expected to throw on access rather
			// than act on data; any Exception counts.
			tableNoAccess.increment(increment_noaccess);
			exitCode = 1;
		} catch (Exception e) {
			exitCode = 0;
		}

		Assert.assertEquals(0, exitCode);

		// Local value appended as 8 bytes; it only needs to form a valid Append, since the call
		// must throw.
		long num = 1;
		Append append_noaccess = new Append(Bytes.toBytes(ROW1));
		append_noaccess.add(COLUMN_FAMILY_NAME, COLUMN1_NAME,
				Bytes.toBytes(" City"));
		append_noaccess.add(COLUMN_FAMILY_NAME, COLUMN2_NAME, Bytes.toBytes(num));

		try {
			tableNoAccess.append(append_noaccess);
			exitCode = 1;
		} catch (Exception e) {
			exitCode = 0;
		}

		Assert.assertEquals(0, exitCode);

		_logger.info("Deleting table " + TABLE_PATH_NOACCESS);
		// Cleanup runs only after every denial assertion above has passed.
		admin.disableTable(tableNoAccess.getName());
		admin.deleteTable(tableNoAccess.getName());
		tableNoAccess.close();
		admin.close();
		connection.close();

	}

	/**
	 * A zero exit code from the info command means the volume exists, so it is removed first; each
	 * run therefore gets a freshly created, empty volume. The create command's exit code must be 0
	 * or the assertion fails prep.
	 */
	private static void createTaggedVolume(String volumeName, String volumePath,
			String securityPolicy) throws Exception {
		int exitCode = 0;
		_logger.info("Checking if volume " + volumeName + " exists");
		exitCode = TestCluster.runCommand("maprcli volume info -name " + volumeName)
				.getExitCode();
		if (exitCode == 0) {
			_logger.info("Volume " + volumeName + " exists, deleting first");
			TestCluster.runCommand("maprcli volume remove -name " + volumeName);
		}
		exitCode = TestCluster.runCommand(
				"maprcli volume create -name " + volumeName + " -path "
						+ volumePath + " -securitypolicy " + securityPolicy)
				.getExitCode();
		Assert.assertEquals(0, exitCode);
	}

	/**
	 * Same remove-then-create sequence as createTaggedVolume, but without -securitypolicy, so the
	 * volume carries no policy tag.
	 */
	private static void createUntaggedVolume(String volumeName,
			String volumePath) throws Exception {
		int exitCode = 0;
		_logger.info("Checking if volume " + volumeName + " exists");
		exitCode = TestCluster.runCommand("maprcli volume info -name " + volumeName)
				.getExitCode();
		if (exitCode == 0) {
			_logger.info("Volume " + volumeName + " exists, deleting first");
			TestCluster.runCommand("maprcli volume remove -name " + volumeName);
		}
		exitCode = TestCluster.runCommand(
				"maprcli volume create -name " + volumeName + " -path " + volumePath)
				.getExitCode();
		Assert.assertEquals(0, exitCode);
	}

	private static void removeVolume(String volumeName) throws Exception {
		// The exit code is not inspected, so a removal that fails does not fail the test class.
		TestCluster.runCommand("maprcli volume remove -name " + volumeName);
	}

	/**
	 * Deletes a table by path through the cluster command line rather than through the HBase Admin
	 * API, asserting exit code 0.
	 */
	private static void deleteTable(String strTablePath) throws Exception {
		int exitCode = 0;
		String tableDeleteCommand = "maprcli table delete -path "
				+ strTablePath;
		_logger.info("Running command " + tableDeleteCommand);
		exitCode = TestCluster.runCommand(tableDeleteCommand).getExitCode();
		Assert.assertEquals(0, exitCode);
	}

	/**
	 * Becomes true only after the global-master config save succeeds.
	 */
	private static boolean policyServiceMasterStatusSet = false;
	public static void updatePolicyServiceMasterStatus() throws Exception {
		// set this cluster as Global Master
		String enablePolicyCreation = "maprcli config save -values {\"cldb.pbs.global.master\":\"1\"}";
		RunCommand enablePolicyCreationRC = TestCluster.runCommand(enablePolicyCreation);

		// On a nonzero exit, stdout is logged and Assert.fail throws, so the flag below is not
		// set.
		if (enablePolicyCreationRC.getExitCode() != 0) {
			_logger.error(enablePolicyCreationRC.getStdOut());
			Assert.fail("Unable to Set the current cluster as Global Master: " + enablePolicyCreationRC.getStdOut());
		}
		policyServiceMasterStatusSet = true;
	}
}
