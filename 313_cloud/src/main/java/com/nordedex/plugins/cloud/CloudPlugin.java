/*
 * Registers the cloud plugin with the host application. It reports fixed metadata and a supported
 * API range, and contributes one cloud service, one preferences object and a set of pipeline
 * launch operations. On initialize it starts the cloud runtime and sets up the disk cache, and on
 * shutdown it stops the runtime. Static helpers expose the product name and check the current
 * license modality.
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
import com.nordedex.plugins.cloud.operations.LaunchOnBiologicsOperation;
import com.nordedex.plugins.cloud.operations.PipelineOperation;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public final class CloudPlugin extends GeneiousPlugin {

    /**
     * Set by creating a separate instance while the class loads, so it always matches the string
     * returned by getVersion.
     */
    public static final String pluginVersion = new CloudPlugin().getVersion();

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
        return "Example Software";
    }

    @Override
    public String getVersion() {
        return "1.2.0";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202521";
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
        // Superclass setup runs first. The cloud runtime then starts before the disk cache is
        // pointed at the per-user plugin directory.
        super.initialize(pluginUserDirectory, pluginDirectory);
        CloudRuntime.start();
        CloudDiskCache.configure(pluginUserDirectory);
    }

    @Override
    public void shutdown() {
        super.shutdown();
        // The runtime is stopped only after the superclass cleanup has run, which mirrors the
        // order used in initialize.
        CloudRuntime.stop();
    }


    public static String getProductName() {
        return "Geneious Cloud";
    }

    public static boolean isPersonalLicense() {
        // Modality comparisons ignore case, so "Personal" and "PERSONAL" both match; a null
        // modality makes all three checks return false.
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
        // Packaged distributions and test runs get no launch operations at all.
        if (PrivateApiUtilities.isRunningFromADistribution() || TestGeneious.isRunningTest()) return new DocumentOperation[0];
        // Creates one launch operation per PipelineOperation constant, all sharing the same menu
        // options under Tools.
        return Arrays.stream(PipelineOperation.values()).map(operation -> new LaunchOnBiologicsOperation(biologicsActionOptions, operation)).toArray(DocumentOperation[]::new);
    }

    /**
     * Instance field initializers run during construction, so this field is set before
     * getDocumentOperations can be called, even though it is declared below it.
     */
    private final GeneiousActionOptions biologicsActionOptions = new GeneiousActionOptions("Geneious Biologics", "", NucleusCloudService.cloudIcons).setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.17);

}
