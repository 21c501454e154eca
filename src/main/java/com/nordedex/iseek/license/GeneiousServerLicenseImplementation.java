/*
 * Implements LicenseManager.LicenseImplementation with no license state. Pro status and every
 * plugin license always report active, and listener registration and the post-set hook do nothing,
 * so added listeners are never notified.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.iseek.application.LicenseManager;

import org.virion.jam.util.SimpleListener;

public class GeneiousServerLicenseImplementation implements LicenseManager.LicenseImplementation {
    public void addLicenseTypeChangeListener(SimpleListener listener) {

    }

    public void removeLicenseTypeChangeListener(SimpleListener listener) {

    }

    public void addWeakLicenseTypeChangeListener(SimpleListener listener) {
    }

    public void removeWeakLicenseTypeChangeListener(SimpleListener listener) {
    }

    public boolean isProVersion() {
        return true;
    }

    public boolean isPluginLicenseActive(GeneiousPlugin plugin, License.PluginLicense pluginLicense, boolean triggerError) {
        return true;
    }

    public void initAfterBeingSet() {
        // nothing to do.
    }
}
