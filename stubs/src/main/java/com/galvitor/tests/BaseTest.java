/* Stand-in for the base class of MapR's cluster test harness (com.galvitor.tests.BaseTest). The project's tests
 * that extend it (TestBinarySecurityPolicyEnforcement) use none of its members; their cluster commands go through
 * com.galvitor.fs.utils.ssh.TestCluster. */
package com.galvitor.tests;

public abstract class BaseTest {
}
