/*
 * Looks up each HTableDescriptor setter once when the class loads and keeps null for any the
 * running HBase lacks. A shared helper invokes them and fails only when a missing setter is
 * actually needed. The String setValue falls back to the byte[] form, and setName prefers byte[]
 * and otherwise wraps the name in a TableName.
 */
package com.galvitor.fs.hbase;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;

/**
 * Calls the HTableDescriptor setters through reflection, so the same class file works with the HBase versions
 * where they return void (0.94) and those where they return the descriptor (0.98 and later), and with those
 * that only take a TableName in setName.
 */
@SuppressWarnings("deprecation")
public class HTableDescriptorProxy {

  private static final Log LOG = LogFactory.getLog(HTableDescriptorProxy.class);

  /**
   * A missing method stays null here instead of breaking class loading.
   */
  private static final Method setValueString = find("setValue", String.class, String.class);
  private static final Method setValueBytes = find("setValue", byte[].class, byte[].class);
  private static final Method addFamily = find("addFamily", HColumnDescriptor.class);
  private static final Method setNameBytes = find("setName", byte[].class);
  private static final Method setNameTableName = find("setName", TableName.class);

  private static Method find(String name, Class<?>... types) {
    try {
      return HTableDescriptor.class.getMethod(name, types);
    } catch (NoSuchMethodException | SecurityException e) {
      LOG.debug("HTableDescriptor." + name + " not found: " + e);
      return null;
    }
  }

  private static void call(Method m, String what, HTableDescriptor desc, Object... args) {
    if (m == null) {
      throw new RuntimeException("No HTableDescriptor." + what + " found.");
    }
    try {
      // The return value is ignored, which is why both void setters and setters that return the
      // descriptor work.
      m.invoke(desc, args);
    } catch (InvocationTargetException e) {
      // The setter's own unchecked exceptions and errors are rethrown unchanged; checked ones are
      // wrapped.
      Throwable c = e.getCause();
      if (c instanceof RuntimeException) throw (RuntimeException) c;
      if (c instanceof Error) throw (Error) c;
      throw new RuntimeException(c);
    } catch (IllegalAccessException | IllegalArgumentException e) {
      throw new RuntimeException(e);
    }
  }

  public static void setValue(HTableDescriptor desc, String key, String value) {
    if (setValueString != null) {
      call(setValueString, "setValue(String, String)", desc, key, value);
    } else {
      // A null key or value is passed on as null rather than converted.
      setValue(desc, key == null ? null : org.apache.hadoop.hbase.util.Bytes.toBytes(key),
          value == null ? null : org.apache.hadoop.hbase.util.Bytes.toBytes(value));
    }
  }

  public static void setValue(HTableDescriptor desc, byte[] key, byte[] value) {
    call(setValueBytes, "setValue(byte[], byte[])", desc, key, value);
  }

  public static void addFamily(HTableDescriptor desc, HColumnDescriptor family) {
    call(addFamily, "addFamily(HColumnDescriptor)", desc, family);
  }

  public static void setName(HTableDescriptor desc, byte[] name) {
    if (setNameBytes != null) {
      call(setNameBytes, "setName(byte[])", desc, (Object) name);
    } else {
      // If neither setName exists, setNameTableName is null and call reports that.
      call(setNameTableName, "setName(TableName)", desc, TableName.valueOf(name));
    }
  }
}
