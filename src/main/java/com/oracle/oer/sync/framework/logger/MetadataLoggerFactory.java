package com.oracle.oer.sync.framework.logger;

import org.apache.log4j.Category;
import org.apache.log4j.spi.CategoryFactory;

/**
 * log4j calls makeNewCategoryInstance for new names, so those categories are created as
 * DefaultMetadataLogger.
 */
public class MetadataLoggerFactory implements CategoryFactory {

    public MetadataLoggerFactory() {
    }

    public Category makeNewCategoryInstance(String name) {
        return new DefaultMetadataLogger(name);
    }
}
