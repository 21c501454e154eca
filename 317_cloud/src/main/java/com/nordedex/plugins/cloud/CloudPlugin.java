/*
 * Registers the cloud workspace plugin with the Geneious plugin framework by supplying fixed
 * metadata, one service, user preferences and a list of document operations. License checks read
 * the modality string through the private API utilities. On startup the superclass is initialised
 * first, then b.a() runs, then the disk cache is set up in the user plugin directory. On shutdown
 * the superclass is shut down before b.b() runs.
 */
package com.nordedex.plugins.cloud;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.PluginPreferences;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.plugins.cloud.client.CloudDiskCache;
import com.nordedex.plugins.cloud.migrationTool.MigrationToolOperation;
import com.nordedex.plugins.cloud.operations.LaunchOnBiologicsOperation;
import com.nordedex.plugins.cloud.operations.PipelineOperation;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Plugin for Geneious Cloud
 */
public final class CloudPlugin extends GeneiousPlugin {

    /**
     * Creates a throwaway plugin instance when the class loads, so the instance fields, including
     * the action options, are also built at that time.
     */
    public static final String VERSION = new CloudPlugin().getVersion();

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
        return "Nordedex";
    }

    @Override
    public String getVersion() {
        return "1.4.4";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202614";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public GeneiousService[] getServices() {
        return new GeneiousService[]{new NucleusCloudService()};
    }

    @Override
    public List<String> getDependencies() {
        return List.of("Sequence Alignment", "JsonImportExport");
    }

    @Override
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        super.initialize(pluginUserDirectory, pluginDirectory);
        b.a();
        // Passes the per-user directory, not the install directory, so cached data sits under the
        // user's own storage.
        CloudDiskCache.a(pluginUserDirectory);
    }

    @Override
    public void shutdown() {
        super.shutdown();
        b.b();
    }

    public static String getCloudName() {
        return "Geneious Cloud";
    }

    public static boolean isPersonalLicense() {
        // Calling equalsIgnoreCase on the literal means a null modality gives false rather than an
        // exception, and case differences are ignored.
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

    @Override
    public DocumentOperation[] getDocumentOperations() {
        List<DocumentOperation> ops = new ArrayList<>();
        // Launch operations are added only when neither running from a distribution nor under
        // test, one per pipeline value, all sharing the same Tools menu options.
        if (!PrivateApiUtilities.isRunningFromADistribution() && !TestGeneious.isRunningTest()) {
            Arrays.asList(PipelineOperation.values()).forEach(operation -> ops.add(new LaunchOnBiologicsOperation(biologicsActionOptions, operation)));
        }
        // The migration operation is added last, only when its static check returns true.
        if (MigrationToolOperation.a()) {
            ops.add(MigrationToolOperation.b());
        }
        // With nothing added this returns an empty array, not null.
        return ops.toArray(new DocumentOperation[0]);
    }

    /**
     * This is an instance field initialiser, so it is set during construction, before
     * getDocumentOperations can use it.
     */
    private final GeneiousActionOptions biologicsActionOptions = new GeneiousActionOptions("Geneious Biologics", "", NucleusCloudService.a).setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.17);


}
