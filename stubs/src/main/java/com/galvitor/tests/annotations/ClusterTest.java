/* Stand-in for MapR's test harness JUnit category com.galvitor.tests.annotations.ClusterTest: marks the tests that
 * need a running cluster (here the in-process stand-in cluster and the stubs/bin/maprcli stand-in). */
package com.galvitor.tests.annotations;

public interface ClusterTest {
}
