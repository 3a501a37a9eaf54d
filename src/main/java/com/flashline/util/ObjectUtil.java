/*
 * Static helpers that compare and hash values where any of them may be null; the class holds no
 * state.
 */
package com.flashline.util;

import java.util.Arrays;

/**
 * Null-tolerant equals and hashCode helpers.
 */
public final class ObjectUtil {

    private ObjectUtil() {
    }

    public static boolean equalsWithNull(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public static int hashCodeWithNull(Object... values) {
        // A null element counts as zero, and swapping the order of values usually changes the
        // hash.
        return Arrays.hashCode(values);
    }
}
