package com.nordedex.iseek.license;

import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.License;

import java.util.Map;

/**
 * Plugin licences as the licence implementation uses them. The checks are made by
 * {@link PluginLicenses}.
 */
final class Licenses {
    /**
     * The handles of the plugin licences checked so far; also the lock for checking them.
     */
    static final Map<License.PluginLicense, ?> licenseHandlers = PluginLicenses.activeLicenses;

    private Licenses() {
    }

    /**
     * Looks for the plugin licence (server, local or trial) and records what was found.
     *
     * @param explainFailures whether to tell the user how to get a licence when none is found
     * @return true if a licence was found
     */
    static boolean applyLicense(License.PluginLicense pluginLicense, boolean explainFailures) {
        return PluginLicenses.isLicensed(pluginLicense, explainFailures);
    }

    /**
     * @return true if the plugin's licence, recorded by {@link #applyLicense}, is in force
     */
    static boolean isLicensed(GeneiousPlugin plugin, License.PluginLicense pluginLicense, boolean triggerError) {
        return PluginLicenses.checkTrialLicense(plugin, pluginLicense, triggerError);
    }

    /**
     * Checks the recorded plugin licences again.
     */
    static void refreshLicenses(boolean licenseAutomatically) {
        PluginLicenses.refreshLicenses(licenseAutomatically);
    }

    /**
     * Schedules the next periodic check of the plugin licences.
     */
    static void scheduleRefresh() {
        PluginLicenses.scheduleLicenseRefresh();
    }
}
