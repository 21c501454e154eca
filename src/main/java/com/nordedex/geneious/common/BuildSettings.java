package com.nordedex.geneious.common;

/**
 * Settings fixed when the product is built.
 */
public final class BuildSettings {
    private BuildSettings() {
    }

    /**
     * @return false: licenses are checked against the version they allow upgrades to
     */
    public static boolean ignoresUltraVersion() {
        return false;
    }
}
