/*
 * Wraps log4j's Category so that every message logged through its level methods is first passed
 * through FileUtils.stripUserInfo. getInstance hands log4j a MetadataLoggerFactory, so categories
 * first created through it are instances of this class. debug and info check whether their level
 * is enabled before building the string. warn, error and fatal call log directly.
 */
package com.oracle.oer.sync.framework.logger;

import org.apache.log4j.Category;
import org.apache.log4j.Priority;
import com.flashline.util.FileUtils;
import com.oracle.oer.sync.framework.MetadataLogger;

/**
 * This class wraps Flashline Log4j Category and provides customized features for MetadataManager
 */
public class DefaultMetadataLogger extends Category implements MetadataLogger {
    /**
     * log4j is given this name as the caller's class name, so that location fields such as method
     * and line skip this wrapper's frames and point at the code that called it.
     */
    static String FQCN = DefaultMetadataLogger.class.getName() + '.';

    /**
     * A single factory is shared by all getInstance calls; it holds no state.
     */
    private static MetadataLoggerFactory loggerFactory = new MetadataLoggerFactory();

    public DefaultMetadataLogger(String name) {
        super(name);
    }

    /**
     * If a category with this name already exists in the log4j repository, that instance is
     * returned, whatever its class.
     */
    public static Category getInstance(String name) {
        return Category.getInstance(name, loggerFactory);
    }

    public void debug(Object message) {
        // Checking the level first skips toString and stripping when debug is off. A null message
        // still throws NullPointerException once the level is enabled.
        if (super.isDebugEnabled()) {
            super.log(FQCN, Priority.DEBUG, FileUtils.stripUserInfo(message.toString()), null);
        }
    }

    public void debug(Object message, Throwable thr) {
        if (super.isDebugEnabled()) {
            super.log(FQCN, Priority.DEBUG, FileUtils.stripUserInfo(message.toString()), thr);
        }
    }

    public void info(Object message) {
        if (super.isInfoEnabled()) {
            super.log(FQCN, Priority.INFO, FileUtils.stripUserInfo(message.toString()), null);
        }
    }

    public void info(Object message, Throwable thr) {
        if (super.isInfoEnabled()) {
            super.log(FQCN, Priority.INFO, FileUtils.stripUserInfo(message.toString()), thr);
        }
    }

    /**
     * There is no level check here, so the message is converted and stripped even when log4j then
     * drops it.
     */
    public void warn(Object message) {
        super.log(FQCN, Priority.WARN, FileUtils.stripUserInfo(message.toString()), null);
    }

    public void warn(Object message, Throwable thr) {
        super.log(FQCN, Priority.WARN, FileUtils.stripUserInfo(message.toString()), thr);
    }

    public void error(Object message) {
        super.log(FQCN, Priority.ERROR, FileUtils.stripUserInfo(message.toString()), null);
    }

    public void error(Object message, Throwable thr) {
        super.log(FQCN, Priority.ERROR, FileUtils.stripUserInfo(message.toString()), thr);
    }

    public void fatal(Object message) {
        super.log(FQCN, Priority.FATAL, FileUtils.stripUserInfo(message.toString()), null);
    }

    public void fatal(Object message, Throwable thr) {
        super.log(FQCN, Priority.FATAL, FileUtils.stripUserInfo(message.toString()), thr);
    }

    /**
     * These overrides route the checks through the MetadataLogger interface; they add no behaviour
     * of their own.
     */
    public boolean isDebugEnabled() {
        return super.isDebugEnabled();
    }

    public boolean isInfoEnabled() {
        return super.isInfoEnabled();
    }
}
