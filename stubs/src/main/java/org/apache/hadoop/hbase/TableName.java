/* Stand-in for MapR's fork of the HBase client class org.apache.hadoop.hbase.TableName: Apache's table name
 * ("namespace:qualifier") with the same public members, that also accepts a MapR-DB table path ("/t/a",
 * "maprfs:///t/a", "a/b") as a name. A path keeps the name as written (namespace "default", qualifier = the path);
 * getAliasAsString() returns the name as the user wrote it. */
package org.apache.hadoop.hbase;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.hadoop.hbase.util.Bytes;

public final class TableName implements Comparable<TableName> {

  private static final String SYSTEM_NS = "hbase", DEFAULT_NS = "default";

  public static final char NAMESPACE_DELIM = ':';
  public static final String VALID_NAMESPACE_REGEX = "(?:[a-zA-Z_0-9]+)";
  public static final String VALID_TABLE_QUALIFIER_REGEX = "(?:[a-zA-Z_0-9][a-zA-Z_0-9-.]*)";
  public static final String VALID_USER_TABLE_REGEX = "(?:(?:(?:" + VALID_NAMESPACE_REGEX + "\\"
      + NAMESPACE_DELIM + ")?)(?:" + VALID_TABLE_QUALIFIER_REGEX + "))";

  public static final TableName META_TABLE_NAME = valueOf(SYSTEM_NS, "meta");
  public static final TableName NAMESPACE_TABLE_NAME = valueOf(SYSTEM_NS, "namespace");
  public static final String OLD_META_STR = ".META.";
  public static final String OLD_ROOT_STR = "-ROOT-";
  public static final TableName OLD_ROOT_TABLE_NAME = new TableName(OLD_ROOT_STR);
  public static final TableName OLD_META_TABLE_NAME = new TableName(OLD_META_STR);

  private final byte[] name;
  private final String nameAsString;
  private final byte[] namespace;
  private final String namespaceAsString;
  private final byte[] qualifier;
  private final String qualifierAsString;
  private final String alias;          // the name as written
  private final boolean systemTable;
  private final int hashCode;

  /** A MapR-DB table path: holds '/' or is a maprfs URI. */
  public static boolean isPath(String name) {
    return name.indexOf('/') >= 0 || name.startsWith("maprfs:");
  }

  // old-style name (-ROOT-, .META.): kept as one qualifier, not validated
  private TableName(String oldName) {
    this(SYSTEM_NS, oldName, oldName, oldName);
  }

  private TableName(String ns, String q, String fullName, String alias) {
    this.namespaceAsString = ns;
    this.qualifierAsString = q;
    this.nameAsString = fullName;
    this.alias = alias;
    this.namespace = Bytes.toBytes(ns);
    this.qualifier = Bytes.toBytes(q);
    this.name = Bytes.toBytes(fullName);
    this.systemTable = ns.equals(SYSTEM_NS);
    this.hashCode = nameAsString.hashCode();
  }

  /**
   * Each valueOf call here builds a new instance, because every path ends in create. Apache HBase
   * keeps a cache of table names and returns the cached instance for a name it has already seen.
   * As a result, two equal names can be the same object there but are always distinct objects in
   * this stub.
   */
  private static TableName create(String ns, String q, String alias) {
    if (q == null || q.isEmpty()) throw new IllegalArgumentException("Table qualifier must not be empty");
    if (isPath(q)) return new TableName(DEFAULT_NS, q, q, alias == null ? q : alias);
    if (ns == null || ns.isEmpty()) ns = DEFAULT_NS;
    if (q.equals(OLD_ROOT_STR)) throw new IllegalArgumentException(OLD_ROOT_STR + " has been deprecated.");
    if (q.equals(OLD_META_STR)) throw new IllegalArgumentException(OLD_META_STR + " no longer exists. The table has been renamed to " + META_TABLE_NAME);
    isLegalNamespaceName(Bytes.toBytes(ns));
    isLegalTableQualifierName(Bytes.toBytes(q));
    String full = ns.equals(DEFAULT_NS) ? q : ns + NAMESPACE_DELIM + q;
    return new TableName(ns, q, full, alias == null ? full : alias);
  }

  public static TableName valueOf(String name) {
    if (name == null || name.isEmpty()) throw new IllegalArgumentException("Table name must not be empty");
    if (isPath(name)) return create(null, name, name);
    int i = name.indexOf(NAMESPACE_DELIM);
    if (i < 0) return create(null, name, name);
    return create(name.substring(0, i), name.substring(i + 1), name);
  }

  public static TableName valueOf(byte[] name) throws IllegalArgumentException {
    if (name == null) throw new IllegalArgumentException("Table name must not be null");
    return valueOf(Bytes.toString(name));
  }

  public static TableName valueOf(String namespace, String qualifier) {
    return create(namespace, qualifier, null);
  }

  public static TableName valueOf(byte[] namespace, byte[] qualifier) {
    return create(namespace == null ? null : Bytes.toString(namespace), qualifier == null ? null : Bytes.toString(qualifier), null);
  }

  public static TableName valueOf(ByteBuffer namespace, ByteBuffer qualifier) {
    return valueOf(namespace == null ? null : Bytes.toBytes(namespace.duplicate()), qualifier == null ? null : Bytes.toBytes(qualifier.duplicate()));
  }

  /** Checks a "namespace:qualifier" name, or accepts a table path; returns the argument. */
  public static byte[] isLegalFullyQualifiedTableName(byte[] tableName) {
    if (tableName == null || tableName.length == 0) throw new IllegalArgumentException("Name is null or empty");
    String s = Bytes.toString(tableName);
    if (isPath(s)) return tableName;
    int i = s.indexOf(NAMESPACE_DELIM);
    if (i < 0) {
      isLegalTableQualifierName(tableName);
    } else {
      isLegalNamespaceName(tableName, 0, i);
      isLegalTableQualifierName(tableName, i + 1, tableName.length);
    }
    return tableName;
  }

  public static byte[] isLegalTableQualifierName(byte[] qualifierName) {
    isLegalTableQualifierName(qualifierName, 0, qualifierName.length, false);
    return qualifierName;
  }

  public static byte[] isLegalTableQualifierName(byte[] qualifierName, boolean isSnapshot) {
    isLegalTableQualifierName(qualifierName, 0, qualifierName.length, isSnapshot);
    return qualifierName;
  }

  public static void isLegalTableQualifierName(byte[] qualifierName, int start, int end) {
    isLegalTableQualifierName(qualifierName, start, end, false);
  }

  public static void isLegalTableQualifierName(byte[] qualifierName, int start, int end, boolean isSnapshot) {
    String what = isSnapshot ? "Snapshot" : "Table";
    if (end - start < 1) throw new IllegalArgumentException(what + " qualifier must not be empty");
    if (qualifierName[start] == '.' || qualifierName[start] == '-')
      throw new IllegalArgumentException("Illegal first character <" + (char) qualifierName[start] + "> in "
          + what.toLowerCase() + " qualifier: " + Bytes.toString(qualifierName, start, end - start));
    for (int i = start; i < end; i++) {
      byte c = qualifierName[i];
      boolean ok = Character.isLetterOrDigit(c) || c == '_' || c == '-' || (c == '.' && !isSnapshot);
      if (!ok) throw new IllegalArgumentException("Illegal character code:" + c + ", <" + (char) c + "> at " + i
          + ". " + what + "s can only contain 'alphanumeric characters': i.e. [a-zA-Z_0-9-.]: "
          + Bytes.toString(qualifierName, start, end - start));
    }
  }

  public static void isLegalNamespaceName(byte[] namespaceName) {
    isLegalNamespaceName(namespaceName, 0, namespaceName.length);
  }

  public static void isLegalNamespaceName(byte[] namespaceName, int start, int end) {
    if (end - start < 1) throw new IllegalArgumentException("Namespace name must not be empty");
    for (int i = start; i < end; i++) {
      byte c = namespaceName[i];
      if (!(Character.isLetterOrDigit(c) || c == '_'))
        throw new IllegalArgumentException("Illegal character <" + (char) c + "> at " + i
            + ". Namespaces can only contain 'alphanumeric characters': i.e. [a-zA-Z_0-9]: "
            + Bytes.toString(namespaceName, start, end - start));
    }
  }

  public byte[] getName() { return name; }

  public String getNameAsString() { return nameAsString; }

  /** The name as the user wrote it (a path stays as written, "default:t" stays "default:t"). */
  public String getAliasAsString() { return alias; }

  public byte[] getNamespace() { return namespace; }

  public String getNamespaceAsString() { return namespaceAsString; }

  public String getNameWithNamespaceInclAsString() {
    return nameAsString.equals(qualifierAsString) && !systemTable && !isPath(qualifierAsString)
        ? namespaceAsString + NAMESPACE_DELIM + qualifierAsString : nameAsString;
  }

  public byte[] getQualifier() { return qualifier; }

  public String getQualifierAsString() { return qualifierAsString; }

  public byte[] toBytes() { return name; }

  public boolean isSystemTable() { return systemTable; }

  public KeyValue.KVComparator getRowComparator() {
    return equals(META_TABLE_NAME) ? KeyValue.META_COMPARATOR : KeyValue.COMPARATOR;
  }

  @Override
  public String toString() { return nameAsString; }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof TableName)) return false;
    TableName t = (TableName) o;
    return hashCode == t.hashCode && Arrays.equals(name, t.name);
  }

  @Override
  public int hashCode() { return hashCode; }

  @Override
  public int compareTo(TableName t) {
    return this == t ? 0 : Bytes.compareTo(name, t.name);
  }
}
