/*
 * Registers the cloud plugin with the host application: it describes itself, exposes one
 * NucleusCloudService, declares its plugin dependencies and supplies the user-editable
 * preferences. initialize registers the cloud preference listener and sets the DataCache root to
 * the per-user plugin directory. shutdown removes that listener again. The static license helpers
 * compare the host's license modality string without regard to case.
 */
package com.nordedex.plugins.cloud;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.PluginPreferences;
import com.nordedex.plugins.cloud.client.DataCache;

import java.io.File;
import java.util.List;

public final class CloudPlugin extends GeneiousPlugin {

    /**
     * Builds a throwaway instance while the class loads, only to read getVersion, so this holds
     * "1.0.3". NucleusCloudService uses it as the fallback user agent.
     */
    public static final String version = new CloudPlugin().getVersion();

    @Override
    public String getName() {
        return "Geneious Cloud Workspace";
    }

    @Override
    public String getDescription() {
        return "Connects Geneious Prime users to their Geneious Account.";
    }

    @Override
    public String getHelp() {
        return "";
    }

    @Override
    public String getAuthors() {
        return "Example Software Ltd";
    }

    @Override
    public String getVersion() {
        return "1.0.3";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202513";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public GeneiousService[] getServices() {
        return new GeneiousService[] {
                new NucleusCloudService()
        };
    }

    @Override
    public List<String> getDependencies() {
        return List.of("Sequence Alignment", "JsonImportExport");
    }

    @Override
    public void initialize(File pluginUserDirectory, File pluginDataDirectory) {
        // The superclass runs first, then the preference listener is added, and the cache root is
        // set before any cloud document can be cached.
        super.initialize(pluginUserDirectory, pluginDataDirectory);
        CloudPreferences.addPreferenceListener();
        DataCache.setCacheRoot(pluginUserDirectory);
    }

    @Override
    public void shutdown() {
        super.shutdown();
        // Removes the listener that initialize registered, so the two calls come in pairs.
        CloudPreferences.removePreferenceListener();
    }

    public static String getProductName() {
        return "Geneious Cloud";
    }

    public static boolean isPersonalLicense() {
        // Calling equalsIgnoreCase on the literal returns false rather than throwing when the
        // modality is null. The same holds for the group and floating checks.
        return "personal".equalsIgnoreCase(PrivateApiUtilities.getLicenseModality());
    }

    public static boolean isGroupLicense() {
        return "group".equalsIgnoreCase(PrivateApiUtilities.getLicenseModality());
    }

    public static boolean isFloatingLicense() {
        return "floating".equalsIgnoreCase(PrivateApiUtilities.getLicenseModality());
    }

    @Override
    public List<PluginPreferences> getPluginPreferences() {
        return List.of(new UserEditablePluginPreferences());
    }
}
