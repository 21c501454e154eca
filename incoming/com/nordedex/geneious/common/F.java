package com.nordedex.geneious.common;

/**
 * Obfuscated build check. The skeleton guessed an exception; callers only ask {@link #k()}.
 */
public final class F {
    private F() {
    }

    /**
     * @return whether this is a release build, run from a distribution, where messages meant for developers are not shown
     */
    public static boolean k() {
        return Program.isRunningFromADistribution();
    }
}
