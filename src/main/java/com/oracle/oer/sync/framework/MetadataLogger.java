package com.oracle.oer.sync.framework;

/**
 * The logger used throughout the harvester: log4j-backed on the command line, the task log inside Ant.
 * 
 *
 */
public interface MetadataLogger {
	public void debug(Object message);

	public void debug(Object message, Throwable t);

	public void info(Object message);

	public void info(Object message, Throwable t);

	public void warn(Object message);

	public void warn(Object message, Throwable t);

	public void error(Object message);

	public void error(Object message, Throwable t);

	public void fatal(Object message);

	public void fatal(Object message, Throwable t);

	public boolean isDebugEnabled();

	public boolean isInfoEnabled();
}
