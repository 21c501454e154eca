// Stand-in for com.install4j.runtime.util.PrimitiveWrapper (installer runtime API; not served by any registry).
package com.install4j.runtime.util;

/**
 * Boxes the primitive results of installer scripts.
 */
public class PrimitiveWrapper {

    public static Object wrap(boolean value) {
        return Boolean.valueOf(value);
    }
}
