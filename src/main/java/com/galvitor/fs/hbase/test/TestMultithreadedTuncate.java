/*
 * Stress test that runs table truncation and recreation concurrently with ordinary reads and
 * writes on one HBase table. The table name is a path under /tmp/multi/level/dir on the maprfs
 * file system; one TruncateTable task repeatedly truncates the table, or deletes that directory
 * and creates the table again, while several DoDBOps tasks loop over put, increment, append, scan
 * and get on a single row. All tasks share the table, admin and fs handles plus one prebuilt Put.
 * A timer calls shutdownNow after 60 seconds, which interrupts the tasks; any other throwable is
 * counted in failureCount and reported once the pool terminates.
 */
package com.galvitor.fs.hbase.test;

import com.galvitor.fs.hbase.HTableDescriptorProxy;

import java.net.URI;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Append;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class TestMultithreadedTuncate extends Configured implements Tool {
	
	private static final byte[] F = "f".getBytes();
	private static final byte[] Q = "qual".getBytes();
	private static final byte[] ROW = "row".getBytes();
	private static final byte[] LONG = "long".getBytes();
	
	/**
	 * Built once in the constructor with a random 32-byte value and reused by every task,
	 * including after each truncate or recreate.
	 */
	private final Put PUT = new Put(ROW);
	private final byte[] VALUE = new byte[32];
	private final Random RAND = new Random(System.currentTimeMillis());
	
	private FileSystem fs;
	private HBaseAdmin admin;
	private HTable table;
	
	private TableName tableName;
	private HTableDescriptor tableDesc;
	
	private ExecutorService executor;
	private int numThreads;
	
	private Path folder = new Path("/tmp/multi/level/dir");
	/**
	 * Resolves to /tmp/multi/level/dir/TestMultithreadedTuncate and is used as the table name, so
	 * the table lives under folder.
	 */
	private Path tablePath = new Path(folder, TestMultithreadedTuncate.class.getSimpleName());
	/**
	 * Incremented by any task that dies with a non-interrupt throwable; the task Futures are never
	 * read, so this count is the only report.
	 */
	private final AtomicInteger failureCount = new AtomicInteger(); 

	public TestMultithreadedTuncate(Configuration conf) {
		super(conf);
		
		tableName = TableName.valueOf(tablePath.toString());
		tableDesc = new HTableDescriptor(tableName);
		HTableDescriptorProxy.addFamily(tableDesc, new HColumnDescriptor(F));
		
		RAND.nextBytes(VALUE);
		PUT.add(F, Q, VALUE);
	}
	
	@Override
	public int run(String[] args) throws Exception {
		int code = 0;
		fs = FileSystem.get(new URI("maprfs:///"), getConf());
		
		// delete and recreate parent directory
		fs.delete(folder, true);
		fs.mkdirs(folder);
		
		admin = new HBaseAdmin(getConf());
		admin.createTable(tableDesc);
		
		// Get table handle
		table = new HTable(getConf(), tableName);
		
		// Calculate number of threads
		numThreads = Math.max(Runtime.getRuntime().availableProcessors(), 10);
		executor = Executors.newFixedThreadPool(numThreads);
		
		// Submit task to trucate & recreate tables
		executor.submit(new TruncateTable());
		
		// create few more thread to do actual work
		for (int i=0; i<numThreads-1; i++)
			executor.submit(new DoDBOps());
		
		// maximum number of seconds to run this test case
		int durationInSeconds = 60;
		
		// Schedule a shutdown in some seconds
		Timer timer = new Timer();
		timer.schedule(new ShutdownTask(), durationInSeconds*1000);

		// wait for all tasks to finish
		executor.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
		
		if (failureCount.get() > 0)
			System.out.println(failureCount.get() + " threads failed with error.");
		else 
			System.out.println("No failures occurred.");
		
		// Always 0; failures are reported only through the printed count.
		return code;
	}
	
	class DoDBOps implements Callable<Void>{

		@Override
		public Void call() throws Exception {
			Append APPEND = new Append(ROW);
			APPEND.add(F, Q, VALUE);
			Get GET = new Get(ROW);
			
			try{
				while (true) {
					// Math.random()*5 yields 0..4, so each of the four cases and the default get
					// is picked about one time in five.
					switch ((int)(Math.random()*5)) {
					case 0:
						table.put(PUT);
						System.out.println("Put successful.");
						break;
					
					case 1:
						table.incrementColumnValue(ROW, F, LONG, 1);
						System.out.println("Increament successful.");
						break;
					
					case 2:
						table.append(APPEND);
						System.out.println("Append successful.");
						break;
					
					case 3:
						ResultScanner scanner = table.getScanner(F);
                        Result res = scanner.next();
                        scanner.close();
                        System.out.println("Scan successful. Result = " + res);
						break;

					default:
						table.get(GET);
						System.out.println("Get successful.");
						break;
					}
					
					// Pause of 0 to 49 ms; an interrupt from shutdownNow usually lands here and
					// ends the loop through InterruptedException.
					Thread.sleep((long)(50*Math.random()));
				}
				
			}catch(InterruptedException e) {
				System.out.println("DoDBOps shutting down");
			} catch (Throwable e) {
				failureCount.incrementAndGet();
				System.out.println("Uncaught exception " + e);
				e.printStackTrace();
				throw e;
			}
			
			return null;
		}
	}
	
	class TruncateTable  implements Callable<Void> {

		@Override
		public Void call() throws Exception {
			try{
				while (true){
					
					// thread wait random time between
					// 1 to 5 seconds
					Thread.sleep(1000 + (int)(4000*Math.random()));
					
					// Randomly decide whether to perform truncate table or 
					// delete and recreate table
					if ((int)(3*Math.random()) == 1) {
						admin.truncateTable(tableName, true);
						// Writes the shared row back so the workers find data right after the
						// table is emptied.
						table.put(PUT);
						System.out.println("Table truncated.");
					}
					else {
						fs.delete(folder, true);
						fs.mkdirs(folder);
						
						admin.createTable(tableDesc);
						table.put(PUT);
						System.out.println("Table recreated.");
					}
				}
			}
			catch(InterruptedException e) {
				System.out.println("TruncateTable shutting down");
			} catch (Throwable e) {
				failureCount.incrementAndGet();
				System.out.println("Uncaught exception " + e);
				e.printStackTrace();
				throw e;
			}
			
			return null;
		}
	}
	
	class ShutdownTask extends TimerTask {

		@Override
		public void run() {
            // Interrupts every running task, which leads run's awaitTermination to return.
            executor.shutdownNow();
		} 
	}
	
	public static void main(String[] args) throws Exception {
        // The exit status is whatever run returns.
        int ret = ToolRunner.run(new TestMultithreadedTuncate(HBaseConfiguration.create()), args);
        System.exit(ret);
	}
}
