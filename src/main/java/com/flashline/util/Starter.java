package com.flashline.util;

/**
 * Run once when a harvester plugin file that names it is loaded.
 */
public interface Starter {
    void start(Object... args);
}
