/*
 * Registers the cloud plugin with Geneious: fixed metadata, a single NucleusCloudService, one
 * preferences page and a set of document operations. initialize calls the superclass first, then
 * starts CloudFeatures and sets up the disk cache in the plugin user directory; shutdown stops
 * CloudFeatures again. Static helpers report the license modality and the product name used in
 * dialog text elsewhere.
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
     * Built at class load from a throwaway instance, so it always equals what getVersion returns,
     * "1.5.0".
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
        return "1.5.0";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202700";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public GeneiousService[] getServices() {
        // A new service object on each call; the plugin keeps no reference to it.
        return new GeneiousService[]{ new NucleusCloudService()};
    }
    
    @Override
    public List<String> getDependencies() {
        return List.of("Sequence Alignment", "JsonImportExport");
    }
    
    @Override
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        super.initialize(pluginUserDirectory, pluginDirectory);
        // CloudFeatures is started before the disk cache is pointed at the plugin user directory.
        CloudFeatures.start();
        CloudDiskCache.initialize(pluginUserDirectory);

    }
    
    @Override
    public void shutdown() {
        super.shutdown();
        CloudFeatures.stop();
    }

    public static String getProductName() {
        return "Geneious Cloud";
    }

    @SuppressWarnings("WeakerAccess")
    public static boolean isPersonalLicense() {
        // The constant is the receiver, so a null modality gives false instead of an exception;
        // matching ignores case, e.g. "Personal" counts.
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
        // Builds one LaunchOnBiologicsOperation per PipelineOperation value, all sharing
        // biologicsActionOptions, and always appends the migration tool last.
        List<DocumentOperation> documentOperationsToReturn = new ArrayList<>();
        // Pipeline operations are only offered in development builds outside of tests
        if (!PrivateApiUtilities.isRunningFromADistribution() && !TestGeneious.isRunningTest()) {
            // In distribution builds or under tests the list holds only the migration tool.
            List<PipelineOperation> pipelineOperations = Arrays.asList(PipelineOperation.values());
            pipelineOperations.forEach(
                    operation -> documentOperationsToReturn.add(new LaunchOnBiologicsOperation(biologicsActionOptions, operation)));
        }

        documentOperationsToReturn.add(MigrationToolOperation.create());
        
        return documentOperationsToReturn.toArray(new DocumentOperation[0]);
    }

    /**
     * A field initializer, so it is set when the plugin is constructed, before
     * getDocumentOperations can run; places the Biologics entries in the Tools main menu.
     */
    private final GeneiousActionOptions biologicsActionOptions = new GeneiousActionOptions("Geneious Biologics", "", NucleusCloudService.cloudIcons)
            .setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.17);
}
