package com.oracle.oer.sync.framework;

/**
 * <code>MetadataIntrospectionRuntimeException</code> wraps any flashline or system exceptions
 * that occurs during through out the introsection process.
 */
public class MetadataIntrospectionRuntimeException extends RuntimeException {
	/**
	 * Unchecked counterpart of MetadataIntrospectionException, for methods such as interface
	 * methods that cannot declare a checked exception.
	 */
	private static final long serialVersionUID = 1L;

	public MetadataIntrospectionRuntimeException(Throwable e) {
		super(e);
	}
	
	public MetadataIntrospectionRuntimeException(String message) {
		super(message);
	}
	
	public MetadataIntrospectionRuntimeException(String message, Throwable e) {
		super(message, e);
	}
}
