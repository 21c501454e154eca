/*
 * Registers the cloud plugin with Geneious by supplying its name, version, API bounds, its single
 * NucleusCloudService and the Cloud preferences tab. initialize first runs the superclass setup,
 * then starts preference listening and opens the data cache in the user directory. shutdown stops
 * that listening. The static license helpers compare the modality reported by PrivateApiUtilities
 * with a fixed word, ignoring case.
 */
package com.nordedex.plugins.cloud;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.PluginPreferences;
import com.nordedex.plugins.cloud.client.DataCache;

import java.io.File;
import java.util.List;

public final class CloudPlugin extends GeneiousPlugin
{
    /**
     * Filled in during class loading by building a throwaway plugin instance. NucleusCloudService
     * uses it as the user-agent version when no other value is configured.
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
        return "Example Labs";
    }

    @Override
    public String getVersion() {
        return "0.6.3";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202503";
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
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        super.initialize(pluginUserDirectory, pluginDirectory);
        CloudPreferences.startListening();
        // DataCache gets the per-user plugin directory, so cache data lives there rather than in
        // the installed plugin directory.
        DataCache.initialize(pluginUserDirectory);
    }

    @Override
    public void shutdown() {
        super.shutdown();
        CloudPreferences.stopListening();
    }

    public static String getProductName() {
        return "Geneious Cloud";
    }

    public static boolean isPersonalLicense() {
        // Calling equalsIgnoreCase on the literal means a null modality yields false instead of
        // throwing, and the same holds in the two checks below.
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
