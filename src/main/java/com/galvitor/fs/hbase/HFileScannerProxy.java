/*
 * Looks up HFileScanner.getKeyValue once by reflection when the class loads, then calls it on
 * whatever scanner is passed and returns the result as a Cell. A failed lookup is recorded in the
 * static fields, and the same stored exception is thrown on every later call.
 */
package com.galvitor.fs.hbase;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.io.hfile.HFileScanner;

@SuppressWarnings("deprecation")
public class HFileScannerProxy {

  private static final Log LOG = LogFactory.getLog(HFileScannerProxy.class);

  private static boolean getKeyValue_InitError_ = false;
  private static Method getKeyValue_Method_ = null;
  private static RuntimeException getKeyValue_InitException_ = null;

  static {
      try {
        getKeyValue_Method_ = HFileScanner.class.getMethod("getKeyValue");
      } catch (NoSuchMethodException | SecurityException e) {
        getKeyValue_InitException_ = new RuntimeException("cannot find org.apache.hadoop.hbase.io.hfile.HFileScanner.getKeyValue()", e);
        getKeyValue_InitError_ = true;
      } 
    }

  public static Cell getKeyValue(HFileScanner scanner) {
    if (getKeyValue_InitError_) {
      throw getKeyValue_InitException_;
    }
    try {
      if (getKeyValue_Method_ == null) {
        throw new RuntimeException("No HFileScanner::getKeyValue() function found.");
      }
      // Reflection failures, including an exception thrown inside getKeyValue itself, are wrapped
      // in an unchecked RuntimeException; a return value that is not a Cell fails the cast with
      // ClassCastException.
      return (Cell) getKeyValue_Method_.invoke(scanner);
    } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
      throw new RuntimeException(e); 
    }
  }


}
