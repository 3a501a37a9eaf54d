package com.oracle.oer.sync.framework;

/**
 * <code>MetadataIntrospectionException</code> wraps any flashline or system exceptions
 * that occurs during through out the introsection process.
 */
public class MetadataIntrospectionException extends Exception {
	/**
	 * This is checked, unlike MetadataIntrospectionRuntimeException; Introspector.parseArgs throws
	 * it for bad or missing arguments.
	 */
	private static final long serialVersionUID = 1L;

	public MetadataIntrospectionException(Throwable e) {
		super(e);
	}
	
	public MetadataIntrospectionException(String message) {
		super(message);
	}
	
	public MetadataIntrospectionException(String message, Throwable e) {
		super(message, e);
	}
}
