package com.nordedex.geneious.common;

/**
 * Switches for parts of the program that are offered or handled differently depending on the edition.
 */
public final class F {

    private F() {
    }

    /**
     * @return whether operations that query outside classification servers (e.g. BBTools Sketch) are offered
     */
    public static boolean b() {
        return true;
    }

    /**
     * @return whether a missing bundled resource is reported as a message instead of failing
     */
    public static boolean k() {
        return false;
    }

    /**
     * @return whether an error about a missing bundled program says what the plugin folder holds instead
     */
    public static boolean a() {
        return true;
    }

    /**
     * @return whether the developer operations of the assembler (simulated reads, on-disk contigs, the
     *         chloroplast assembler) are offered
     */
    public static boolean l() {
        return false;
    }
}
