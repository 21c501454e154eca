package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.plugin.License;

import org.virion.jam.util.SimpleListener;

/**
 * Caches whether the pro version license is active, updating on license changes.
 */
public class RuntimeFlags {
    private static boolean proVersion;

    static {
        // The listener is added before the first read, so a licence change in between still
        // updates the cached value.
        License.addLicenseTypeChangeListener(new SimpleListener() {
            public void objectChanged() {
                proVersion = License.isProVersion();
            }
        });
        proVersion = License.isProVersion();
    }

    public static boolean isProVersion() {
        return proVersion;
    }
}
