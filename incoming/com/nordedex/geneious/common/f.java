package com.nordedex.geneious.common;

/**
 * Obfuscated program facts: {@link #a()} whether this is a release build, {@link #c()} the product name.
 */
public final class f {
    private f() {
    }

    /**
     * @return whether this is a release build, run from a distribution
     */
    public static boolean a() {
        return Program.isRunningFromADistribution();
    }

    /**
     * @return the product name
     */
    public static String c() {
        return Program.name();
    }
}
