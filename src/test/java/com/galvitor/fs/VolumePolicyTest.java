package com.galvitor.fs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galvitor.cli.CldbState;
import com.galvitor.cli.MapRCli;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Security policies on volumes (maprcli stand-in) and their enforcement by VolumePolicy.check. */
public class VolumePolicyTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private MapRFileSystem fs;
  private final String me = System.getProperty("user.name");

  @Before
  public void setUp() throws IOException {
    System.setProperty(MapRFileSystem.ROOT_KEY, tmp.newFolder("root").getPath());
    fs = CldbState.fileSystem(new Configuration());
  }

  @After
  public void tearDown() {
    System.clearProperty(MapRFileSystem.ROOT_KEY);
  }

  private String cli(String... args) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    assertEquals(0, new MapRCli(fs, new PrintStream(out, true, "UTF-8")).run(args));
    return out.toString("UTF-8");
  }

  private void cliFails(String... args) throws Exception {
    try {
      new MapRCli(fs, new PrintStream(new ByteArrayOutputStream())).run(args);
      fail("expected an error from maprcli " + Arrays.toString(args));
    } catch (Exception e) {
      // CliException
    }
  }

  private static boolean allows(String ace, String user, String... groups) {
    return VolumePolicy.allows(ace, user, () -> new HashSet<>(Arrays.asList(groups)));
  }

  @Test
  public void aceExpressions() {
    assertTrue(allows("u:root", "root"));
    assertFalse(allows("u:root", "bob"));
    assertFalse(allows("!u:root", "root"));
    assertTrue(allows("!u:root", "bob"));
    assertTrue(allows("p", "anyone"));
    assertTrue(allows("u:a | u:b", "b"));
    assertFalse(allows("u:a&!u:b", "b"));
    assertTrue(allows("(u:a|g:staff)&!u:c", "d", "staff"));
    assertFalse(allows("(u:a|g:staff)&!u:c", "c", "staff"));
    assertTrue(allows("!(u:a|u:b)", "c"));
    assertFalse(allows("", "root"));
    for (String bad : new String[] {"u:", "u:a|", "x:y", "(u:a", "u:a)", "u:a u:b"}) {
      try {
        VolumePolicy.validate(bad);
        fail("accepted " + bad);
      } catch (IllegalArgumentException e) {
        // expected
      }
    }
  }

  @Test
  public void policyOnVolumeRefusesAndAllows() throws Exception {
    cli("security", "policy", "create", "-name", "ok", "-allowtagging", "true", "-readaces", "u:" + me,
        "-writeaces", "u:" + me);
    cli("security", "policy", "create", "-name", "no", "-allowtagging", "true", "-readaces", "!u:" + me,
        "-writeaces", "!u:" + me);
    cli("security", "policy", "create", "-name", "ro", "-allowtagging", "true", "-readaces", "p",
        "-writeaces", "!u:" + me);
    assertTrue(cli("security", "policy", "info", "-name", "no", "-columns", "policyname,readaces")
        .matches("policyname\\s+readaces\\s*\nno\\s+!u:" + me + "\\s*\n"));
    cli("volume", "create", "-name", "vok", "-path", "/vok", "-securitypolicy", "ok");
    cli("volume", "create", "-name", "vno", "-path", "/vno", "-securitypolicy", "no");
    cli("volume", "create", "-name", "vro", "-path", "/d/vro", "-createparent", "1", "-securitypolicy", "ro");
    assertTrue(fs.getFileStatus(new Path("/vok")).isDirectory());
    assertTrue(cli("volume", "info", "-name", "vno").contains("/vno"));

    VolumePolicy.check(fs, new Path("/vok/t"), false);
    VolumePolicy.check(fs, new Path("/vok/t"), true);
    VolumePolicy.check(fs, new Path("/elsewhere/t"), true);
    VolumePolicy.check(fs, new Path("/vro/t"), true);          // a folder beside the volume, not in it
    VolumePolicy.check(fs, new Path("/d/vro/t"), false);
    denied(new Path("/d/vro/t"), true);
    denied(new Path("/vno/t"), false);
    denied(new Path("/vno/sub/t"), true);
    denied(new Path("/mapr/" + MapRFileSystem.clusterName() + "/vno/t"), false);

    cli("security", "policy", "modify", "-name", "no", "-accesscontrol", "Disarmed");
    VolumePolicy.check(fs, new Path("/vno/t"), true);
    cli("security", "policy", "modify", "-name", "no", "-accesscontrol", "Armed", "-readaces", "u:" + me + "|u:x");
    VolumePolicy.check(fs, new Path("/vno/t"), false);
    denied(new Path("/vno/t"), true);

    cli("volume", "remove", "-name", "vno");
    assertFalse(fs.exists(new Path("/vno")));
    VolumePolicy.check(fs, new Path("/vno/t"), true);
  }

  private void denied(Path p, boolean write) throws IOException {
    try {
      VolumePolicy.check(fs, p, write);
      fail((write ? "write to " : "read of ") + p + " allowed");
    } catch (IOException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("Permission denied"));
    }
  }

  @Test
  public void cliErrors() throws Exception {
    cliFails("volume", "info", "-name", "nosuch");
    cliFails("security", "policy", "info", "-name", "nosuch");
    cliFails("security", "policy", "modify", "-name", "nosuch", "-readaces", "p");
    cliFails("security", "policy", "create", "-name", "bad", "-readaces", "u:a|");
    cli("security", "policy", "create", "-name", "untaggable");
    cliFails("security", "policy", "create", "-name", "untaggable");
    cliFails("volume", "create", "-name", "v", "-path", "/v", "-securitypolicy", "untaggable");
    cliFails("volume", "create", "-name", "v", "-path", "/v", "-securitypolicy", "nosuch");
    cliFails("volume", "create", "-name", "v", "-path", "/a/b/v");
    cli("volume", "create", "-name", "v", "-path", "/v");
    cliFails("volume", "create", "-name", "v", "-path", "/w");
    cliFails("volume", "create", "-name", "w", "-path", "/v");
    cliFails("table", "delete", "-path", "/v");
    cliFails("volume", "remove", "-name", "nosuch");
    cli("config", "save", "-values", "{cldb.pbs.global.master:1,\"a.b\":\"x y\"}");
    assertEquals("{a.b=x y, cldb.pbs.global.master=1}", CldbState.of(fs).config().toString());
  }

  @Test
  public void volumeInfoOfAbsentVolumeExitsNonZero() throws Exception {
    // as the stubs/bin/maprcli script runs it: a JVM of its own, with this test's stand-in root
    Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", System.getProperty("java.class.path"),
        "-D" + MapRFileSystem.ROOT_KEY + "=" + System.getProperty(MapRFileSystem.ROOT_KEY),
        MapRCli.class.getName(), "volume", "info", "-name", "nosuch").redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertNotEquals(out, 0, p.waitFor());
    assertTrue(out, out.contains("ERROR (2)"));
  }
}
