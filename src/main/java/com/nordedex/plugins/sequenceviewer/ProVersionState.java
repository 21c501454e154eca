/*
 * Caches whether the license is the pro version in a static flag. The flag is set at class load
 * and updated by a license-type listener, so isProVersion only reads it.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.plugin.License;

import org.virion.jam.util.SimpleListener;

public class ProVersionState {
    private static boolean proVersion;
    static {
        License.addLicenseTypeChangeListener(new SimpleListener() {
            @Override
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
