/* Stand-in for the security-policy enforcement a MapR cluster applies to MapR-DB tables: the data of a table is
 * governed by the security policies tagged on the volume that holds it. check() finds that volume (the one whose
 * mount path is the longest prefix of the table's path, from the records maprcli keeps, see com.galvitor.cli.CldbState)
 * and refuses the read or the write that a policy's readaces / writeaces deny to the current user (user.name).
 * A policy with accesscontrol Disarmed is not enforced, Denied refuses everything, Armed (the default) applies the
 * aces; with several policies on a volume every one of them must allow. An absent ace allows; an empty one denies.
 * ACE expressions as MapR writes them: u:USER, g:GROUP, p (public), ! (not), & (and), | (or), parentheses. */
package com.galvitor.fs;

import com.galvitor.cli.CldbState;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.hadoop.security.UserGroupInformation;

public final class VolumePolicy {
  private VolumePolicy() {}

  public static void check(MapRFileSystem fs, org.apache.hadoop.fs.Path tablePath, boolean write) throws IOException {
    CldbState cldb = CldbState.of(fs);
    Map<String, Map<String, String>> volumes = cldb.list(CldbState.VOLUME);
    if (volumes.isEmpty()) {
      return;
    }
    Path table = fs.toLocal(tablePath).getAbsoluteFile().toPath().normalize();
    String volume = null;
    int depth = -1;
    for (Map.Entry<String, Map<String, String>> v : volumes.entrySet()) {
      String mount = v.getValue().get("mountdir");
      if (mount == null || mount.isEmpty() || "0".equals(v.getValue().get("mounted"))) {
        continue;
      }
      Path dir = fs.toLocal(new org.apache.hadoop.fs.Path(mount)).getAbsoluteFile().toPath().normalize();
      if (table.startsWith(dir) && dir.getNameCount() > depth) {
        volume = v.getKey();
        depth = dir.getNameCount();
      }
    }
    if (volume == null) {
      return;
    }
    String user = System.getProperty("user.name");
    String aceName = write ? "writeaces" : "readaces";
    for (String policyName : volumes.get(volume).getOrDefault("securitypolicy", "").split(",")) {
      if (policyName.trim().isEmpty()) {
        continue;
      }
      Map<String, String> policy = cldb.get(CldbState.POLICY, policyName.trim());
      if (policy == null) {
        continue;                             // a tag naming no policy governs nothing
      }
      String control = policy.getOrDefault("accesscontrol", "Armed");
      boolean allowed;
      if (control.equalsIgnoreCase("Disarmed")) {
        allowed = true;
      } else if (control.equalsIgnoreCase("Denied")) {
        allowed = false;
      } else {
        String ace = policy.get(aceName);
        allowed = ace == null || allows(ace, user, () -> groups(user));
      }
      if (!allowed) {
        throw new IOException("Permission denied: " + (write ? "write to " : "read of ") + tablePath + " by user "
            + user + ": security policy " + policyName.trim() + " of volume " + volume + " ("
            + aceName + " '" + policy.get(aceName) + "', accesscontrol " + control + ")");
      }
    }
  }

  private static Set<String> groups(String user) {
    return new HashSet<>(Arrays.asList(UserGroupInformation.createRemoteUser(user).getGroupNames()));
  }

  /** Whether ACE expression `ace` grants access to `user`; IllegalArgumentException when it is malformed. */
  public static boolean allows(String ace, String user, Supplier<Set<String>> groups) {
    if (ace.trim().isEmpty()) {
      return false;
    }
    Ace a = new Ace(ace, user, groups);
    boolean r = a.or();
    a.skipSpace();
    if (a.pos < ace.length()) {
      throw a.error();
    }
    return r;
  }

  /** Throws IllegalArgumentException when `ace` is not a valid ACE expression. */
  public static void validate(String ace) {
    allows(ace, "", HashSet::new);
  }

  // recursive descent: or := and ('|' and)* ; and := unary ('&' unary)* ; unary := '!' unary | '(' or ')' | term
  private static final class Ace {
    final String s; final String user; final Supplier<Set<String>> groupSupplier;
    Set<String> groups;
    int pos;

    Ace(String s, String user, Supplier<Set<String>> groups) { this.s = s; this.user = user; this.groupSupplier = groups; }

    boolean or() {
      boolean v = and();
      while (eat('|')) {
        v |= and();
      }
      return v;
    }

    boolean and() {
      boolean v = unary();
      while (eat('&')) {
        v &= unary();
      }
      return v;
    }

    boolean unary() {
      if (eat('!')) {
        return !unary();
      }
      if (eat('(')) {
        boolean v = or();
        if (!eat(')')) {
          throw error();
        }
        return v;
      }
      skipSpace();
      int start = pos;
      while (pos < s.length() && "()!&| \t".indexOf(s.charAt(pos)) < 0) {
        pos++;
      }
      String t = s.substring(start, pos);
      if (t.equals("p")) {
        return true;
      } else if (t.startsWith("u:") && t.length() > 2) {
        return t.substring(2).equals(user);
      } else if (t.startsWith("g:") && t.length() > 2) {
        if (groups == null) {
          groups = groupSupplier.get();
        }
        return groups.contains(t.substring(2));
      }
      pos = start;
      throw error();
    }

    boolean eat(char c) {
      skipSpace();
      if (pos < s.length() && s.charAt(pos) == c) {
        pos++;
        return true;
      }
      return false;
    }

    void skipSpace() {
      while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
        pos++;
      }
    }

    IllegalArgumentException error() {
      return new IllegalArgumentException("Invalid ACE expression '" + s + "' at position " + pos
          + " (expected u:USER, g:GROUP, p, !, &, |, parentheses)");
    }
  }
}
