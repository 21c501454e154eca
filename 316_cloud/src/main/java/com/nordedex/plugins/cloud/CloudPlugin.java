/*
 * Registers the Geneious Cloud Workspace plugin with the host by supplying fixed metadata, one
 * cloud service, a preferences page and document operations. initialize calls the superclass,
 * starts CloudLifecycle, then sets the CloudDiskCache root inside the plugin's user directory.
 * shutdown calls the superclass and then stops the lifecycle. Static helpers give the product name
 * and test the license modality the host reports.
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

public final class CloudPlugin extends GeneiousPlugin {

    /**
     * Set once at class load by building a throwaway instance, because getVersion is an instance
     * method. It holds whatever getVersion returns.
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
        return "Nordedex";
    }

    @Override
    public String getVersion() {
        return "1.3.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202601";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public GeneiousService[] getServices() {
        return new GeneiousService[] {new NucleusCloudService()};
    }

    @Override
    public List<String> getDependencies() {
        return List.of("Sequence Alignment", "JsonImportExport");
    }

    @Override
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        super.initialize(pluginUserDirectory, pluginDirectory);
        // CloudDiskCache and its tracker read the static cache root, which stays null until the
        // next line runs.
        CloudLifecycle.start();
        CloudDiskCache.setCacheRoot(pluginUserDirectory);
    }

    @Override
    public void shutdown() {
        super.shutdown();
        CloudLifecycle.stop();
    }

    public static String getProductName() {
        return "Geneious Cloud";
    }

    public static boolean isPersonalLicense() {
        // The literal is the receiver, so the comparison ignores case and a null modality just
        // yields false.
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
        List<DocumentOperation> operations = new ArrayList<>();
        // Biologics launch operations, one per PipelineOperation value, are offered only outside a
        // distribution build and outside tests.
        if (!PrivateApiUtilities.isRunningFromADistribution() && !TestGeneious.isRunningTest()) {
            Arrays.asList(PipelineOperation.values()).forEach(action -> operations.add(new LaunchOnBiologicsOperation(biologicsOptions, action)));
        }
        // This is independent of the check above: the migration tool is added whenever
        // MigrationToolOperation reports it enabled.
        if (MigrationToolOperation.isEnabled()) {
            operations.add(MigrationToolOperation.create());
        }
        return operations.toArray(new DocumentOperation[0]);
    }

    /**
     * Shared options handed to every launch operation, placing them in the Tools main menu.
     * Instance field initialisers run during construction, so this is set before
     * getDocumentOperations can read it.
     */
    private final GeneiousActionOptions biologicsOptions = new GeneiousActionOptions("Geneious Biologics", "",  NucleusCloudService.icon)
            .setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.17);
}
