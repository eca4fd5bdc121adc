package com.galvitor.fs.hbase;

/**
 * Unchecked exception used to report I/O failures.
 */
public class RuntimeIOException extends RuntimeException {

  private static final long serialVersionUID = -3373409139458273169L;

  /**
   * Default constructor
   */
  public RuntimeIOException() {
    super();
  }

  /**
   * Instantiate an exception object with s as its message
   * @param s string for the exception message
   */
  public RuntimeIOException(String s) {
    super(s);
  }

  /**
   * Instantiate an exception object with cause
   * @param cause object corresponding to the cause of runtime exception
   */
  public RuntimeIOException(Throwable cause) {
    super(cause);
  }

  /**
   * Instantiate an exception object with message and cause
   * @param s string for the exception message
   * @param cause object corresponding to the cause of runtime exception
   */
  public RuntimeIOException(String s, Throwable cause) {
    super(s, cause);
  }


}
