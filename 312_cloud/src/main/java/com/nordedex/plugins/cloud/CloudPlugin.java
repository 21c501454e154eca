/*
 * Registers the cloud plugin with the Geneious host by supplying its metadata, a single top-level
 * service (NucleusCloudService), one preferences page and a list of document operations.
 * initialize registers the cloud preference listener and points the disk cache at the per-user
 * plugin directory, and shutdown removes that listener again. The static license helpers compare
 * the host's license modality string against a fixed word, ignoring case.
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
     * Creating a plugin instance here runs the instance field initializers, including the action
     * options below, at class-load time; getVersion just returns a constant.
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
        return "1.4.5";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202615";
    }

    /**
     * Together with the minimum above, this bounds the host API versions the plugin declares
     * support for.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public GeneiousService[] getServices() {
        return new GeneiousService[]{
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
        // Paired with the unregister call in shutdown so the listener does not outlive the plugin.
        CloudPreferences.registerPreferenceListener();
        // The cache lives under the per-user plugin directory, so each user's cached cloud
        // documents are kept apart.
        CloudDiskCache.setCacheDirectory(pluginUserDirectory);
    }

    @Override
    public void shutdown() {
        super.shutdown();
        CloudPreferences.unregisterPreferenceListener();
    }

    public static String getProductName() {
        return "Geneious Cloud";
    }

    public static boolean isPersonalLicense() {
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
        // Biologics launch operations are offered only outside a distribution build and outside
        // tests, with one operation per PipelineOperation constant.
        if (!PrivateApiUtilities.isRunningFromADistribution() && !TestGeneious.isRunningTest()) {
            Arrays.asList(PipelineOperation.values()).forEach(pipelineOperation -> operations.add(new LaunchOnBiologicsOperation(biologicsActionOptions, pipelineOperation)));
        }
        // The migration tool operation is added independently of the Biologics ones, so the result
        // may be empty, hold only it, or hold both kinds.
        if (MigrationToolOperation.isAvailable()) {
            operations.add(MigrationToolOperation.createOperation());
        }
        return operations.toArray(new DocumentOperation[0]);
    }

    /**
     * Shared by every Biologics operation so they all sit under one Tools menu entry at position
     * 0.17; the icons come from the cloud service's static icon set.
     */
    private final GeneiousActionOptions biologicsActionOptions = new GeneiousActionOptions(
            "Geneious Biologics", "", NucleusCloudService.icons).setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.17
    );
}
