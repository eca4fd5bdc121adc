/* Stand-in for MapR's com.galvitor.baseutils.BinaryString: text forms of binary values, here the table uuid
 * (16 bytes <-> "xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx") as SchemaHelper (MAPR_UUID) and PutConverter use it. */
package com.galvitor.baseutils;

import java.nio.ByteBuffer;
import java.util.UUID;

public class BinaryString {
  /** 16 uuid bytes (big-endian most then least significant half) as the canonical uuid text. */
  public static String toUUIDString(byte[] uuid) {
    if (uuid == null) return null;
    if (uuid.length != 16) throw new IllegalArgumentException("uuid must be 16 bytes, got " + uuid.length);
    ByteBuffer b = ByteBuffer.wrap(uuid);
    return new UUID(b.getLong(), b.getLong()).toString();
  }

  /** The inverse of toUUIDString. */
  public static byte[] fromUUIDString(String s) {
    if (s == null) return null;
    UUID u = UUID.fromString(s.trim());
    return ByteBuffer.allocate(16).putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits()).array();
  }

  /** Bytes as lower-case hex. */
  public static String toHexString(byte[] b) {
    StringBuilder sb = new StringBuilder();
    for (byte x : b) sb.append(Character.forDigit((x >> 4) & 15, 16)).append(Character.forDigit(x & 15, 16));
    return sb.toString();
  }
}
