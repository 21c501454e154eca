package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.plugin.License;

import org.virion.jam.util.SimpleListener;

/**
 * A centralized manager for checking whether the pro version or not,
 * kept up to date when the license type changes.
 */
public class ProVersionChecker {

    /**
     * Kept as a cached copy so callers can read it cheaply; the listener keeps it current whenever
     * the license type changes.
     */
    private static boolean proVersion;

    static {
        // The listener is registered before the first read so that a change happening during
        // startup is not lost.
        License.addLicenseTypeChangeListener(new SimpleListener() {
            public void objectChanged() {
                proVersion = License.isProVersion();
            }
        });
        proVersion = License.isProVersion();
    }


    /**
     * Returns whether we are in the pro version or not
     */
    public static boolean isProVersion() {
        return proVersion;
    }
}
