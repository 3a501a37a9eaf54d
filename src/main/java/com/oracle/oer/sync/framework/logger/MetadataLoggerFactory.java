package com.oracle.oer.sync.framework.logger;

import com.flashline.log4j.Category;
import com.flashline.log4j.spi.CategoryFactory;

/**
 * Lets Category.getInstance build DefaultMetadataLogger instances instead of plain categories.
 */
public class MetadataLoggerFactory implements CategoryFactory {

    public MetadataLoggerFactory() {
    }

    public Category makeNewCategoryInstance(String name) {
        return new DefaultMetadataLogger(name);
    }
}
