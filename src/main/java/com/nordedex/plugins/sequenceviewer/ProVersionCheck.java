/*
 * Caches whether the license is the pro version in a static flag. The flag is set at class load
 * and refreshed by a license-change listener, so isProVersion only reads the field.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.plugin.License;

import org.virion.jam.util.SimpleListener;

public class ProVersionCheck {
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
