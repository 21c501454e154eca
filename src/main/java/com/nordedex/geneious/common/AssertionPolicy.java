package com.nordedex.geneious.common;

/**
 * Whether internal consistency checks should stay quiet instead of failing loudly (for example
 * while running in a released version or a test that expects inconsistencies).
 */
public class AssertionPolicy {
    private static volatile boolean suppressed = Boolean.getBoolean("com.nordedex.suppressAssertions");

    public static boolean isSuppressed() {
        return suppressed;
    }
}
