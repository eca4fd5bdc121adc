/*
 * Unchecked exception that carries a message, a cause or both, for use where a checked IOException
 * cannot be declared.
 */
package com.galvitor.fs;

public class RuntimeIOException extends RuntimeException { 
	    
	private static final long serialVersionUID = -3373409139458273169L;

	public RuntimeIOException() {
	        super();
	    }
	        
	    public RuntimeIOException(String s) {
	        super(s);
	    }
	        
	    public RuntimeIOException(Throwable t) {
	        super(t);
	    }
	        
	    public RuntimeIOException(String s, Throwable t) {
	        super(s, t);
	    }
	}
