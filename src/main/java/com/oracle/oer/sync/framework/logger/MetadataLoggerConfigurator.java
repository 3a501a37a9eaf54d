/*
 * Configures log4j at most once per loaded class, and leaves it alone if any appender is already
 * attached to this class's category or to the root. Otherwise it looks for log4fl.properties,
 * first in the configured resource directory and then at the classpath root, and applies it with
 * PropertyConfigurator. A properties load counts as a success only if appenders exist afterwards.
 * If no file is found, or loading fails or adds no appender, a console appender is added to the
 * root and the root level is set to INFO.
 */
package com.oracle.oer.sync.framework.logger;

import org.apache.log4j.Category;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.Priority;
import org.apache.log4j.PropertyConfigurator;
import com.oracle.oer.sync.framework.impl.DefaultMetadataIntrospectionConfig;

import java.io.File;
import java.net.URL;

/**
 * This class initializes Flashline Log4j logger for MetadataManager, unless appenders are already configured.
 * It looks for a log4fl.properties file in the configured resource directory, then on the classpath root.
 * If no property file is found, a default logger is set up with INFO level logging to stdout.
 */
public class MetadataLoggerConfigurator {
    /**
     * This flag is read and written only inside the synchronized init, so concurrent callers
     * configure log4j once.
     */
    private static boolean initialized = false;

    /**
     * Configures the root category.
     */
    static synchronized public void init() throws Exception {
        if (initialized) {
            return;
        }

        Category logger = Category.getInstance(MetadataLoggerConfigurator.class);
        // Existing appenders mean log4j was already set up elsewhere. The flag is set so later
        // calls also return at once.
        if (logger.getAllAppenders().hasMoreElements() ||
                Category.getRoot().getAllAppenders().hasMoreElements()) {
            initialized = true;
            return;
        }

        boolean initUsingPropSuccess = initUsingProperties();
        if (!initUsingPropSuccess) {
            initUsingDefault();
        }

        initialized = true;
    }

    private static boolean initUsingProperties() {
        String propFileName = "log4fl.properties";
        URL propUrl = null;
        try {
            // A null or blank resource directory skips the file check and goes straight to the
            // classpath lookup.
            String resourceDir = DefaultMetadataIntrospectionConfig.getConfiguredResourceDir();
            if ((resourceDir != null) && (resourceDir.trim().length() > 0)) {
                try {
                    File propFile = new File(resourceDir + File.separator + propFileName);
                    if (propFile.exists()) {
                        // Any exception in this inner block is ignored and propUrl stays null, so
                        // the classpath lookup below still runs.
                        propUrl = propFile.toURL();
                    } else {
                        System.out.println("\n" + MetadataLoggerConfigurator.class.getSimpleName()
                                + ".initUsingProperties(): No file with name [" + propFileName
                                + "] found in configued resource dir [" + resourceDir + "].");
                    }
                } catch (Exception ignore) {
                }
            }

            if (propUrl == null) {
                // The leading slash resolves the name from the classpath root rather than from
                // this class's package.
                propUrl = MetadataLoggerConfigurator.class.getResource("/" + propFileName);
            }

            if (propUrl == null) {
                System.out.println("\n" + MetadataLoggerConfigurator.class.getSimpleName()
                        + ".initUsingProperties(): Could not find resource [" + propFileName + "].");
                return false;
            }

            PropertyConfigurator.configure(propUrl);
        } catch (Exception ex) {
            // Any failure, including one inside PropertyConfigurator, makes init fall back to the
            // defaults.
            return false;
        }

        Category logger = Category.getInstance(MetadataLoggerConfigurator.class.getName() + "_initUsingProperties");
        // A properties file that defines no appender is treated as a failure, so the default
        // console appender is still added.
        if (logger.getAllAppenders().hasMoreElements() ||
                Category.getRoot().getAllAppenders().hasMoreElements()) {

            logger.debug("Initialized Log4j using file: " + propUrl);
            return true;
        } else {
            return false;
        }
    }

    private static void initUsingDefault() {
        System.out
                .println("\n" + MetadataLoggerConfigurator.class.getSimpleName() + ".initUsingDefault(): " +
                "Using default settings as Log4fl properties file [log4fl.properties] not found...");
        Category root = Category.getRoot();
        // Each line shows the time, the level padded to five characters, the thread, the last part
        // of the category name, the method and line, then the message.
        Layout layout = new PatternLayout("%d{ABSOLUTE} %5p [%t] %c{1}.%M(%L) - %m%n");
        root.addAppender(new ConsoleAppender(layout, "System.out"));

        Category logger = Category.getInstance(MetadataLoggerConfigurator.class.getName() + "_initUsingDefault");
        Category.getRoot().setPriority(Priority.INFO);

        logger.debug("Initialized Log4j using default settings.");
    }
}
