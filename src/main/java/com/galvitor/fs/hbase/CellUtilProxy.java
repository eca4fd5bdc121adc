/*
 * Picks, once at class load, which delete-type check the HBase library on the classpath offers,
 * then sends each isDeleteType call to it through reflection. The static block tries
 * CellUtil.isDeleteType(Cell) first and looks up KeyValue.isDeleteType() only when that is absent.
 * If neither exists, the failure is stored and rethrown by every later call instead of failing
 * class loading.
 */
package com.galvitor.fs.hbase;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.KeyValue;

@SuppressWarnings("deprecation")
public class CellUtilProxy {

  private static boolean initError = false;

  private static Method cellUtilIsDeleteType = null;
  private static Method keyValueIsDeleteType = null;

  /**
   * Holds the lookup failure as its cause, so each call throws that same exception.
   */
  private static RuntimeException initException = null;

  private static final Log LOG = LogFactory.getLog(CellUtilProxy.class);

  static {
    try {
      cellUtilIsDeleteType = CellUtil.class.getMethod("isDeleteType",
          Cell.class);
    } catch (NoSuchMethodException | SecurityException e1) {
      try {
        keyValueIsDeleteType = KeyValue.class.getMethod("isDeleteType");
      } catch (NoSuchMethodException | SecurityException e2) {
        initException= new RuntimeException(
            "cannot find neither org.apache.hadoop.hbase.CellUtil.isDeleteType(Cell) "
                + "nor org.apache.hadoop.hbase.KeyValue.isDeleteType() ", e2);
        initError = true;
      }
    }
  }

  public static boolean isDeleteType(Cell cell, KeyValue kv) {
    if (initError) {
      throw initException;
    }
    try {
      if (cellUtilIsDeleteType != null) {
        LOG.debug("Call CellUtil::isDeleteType");
        // The method is static, so invoke gets null as its target and kv as its only argument.
        return (boolean) cellUtilIsDeleteType.invoke(null, kv);
      } else if (keyValueIsDeleteType != null) {
        LOG.debug("Call KeyValue::isDeleteType");
        return (boolean) keyValueIsDeleteType.invoke(cell);
      }
      else {
        throw new RuntimeException("No isDeleteType() function found.");
      }
    } catch (IllegalAccessException | IllegalArgumentException
        | InvocationTargetException e) {
      // Wraps reflection failures, including exceptions thrown inside the invoked method, as
      // unchecked.
      throw new RuntimeException(e);
    }
  }
}
