package com.nordedex.plugins.batchRename;

import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;

/**
 * Provides a Geneious Plugin to allow batch renaming using information stored in the {@link com.nordedex.geneious.publicapi.documents.DocumentField}s
 *
 * @see com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument#getDisplayableFields()
 */
public class BatchRenamePlugin extends GeneiousPlugin {
    /**
     * String name for the plugin, to be displayed in the Plugins menu
     *
     * @return The name of the plugin
     */
    public String getName() {
        // This name is shown in the Plugins menu.
        return "Batch Rename";
    }

    /**
     * Get the description that will be used in the plugin preferences screen to describe this plugin
     *
     * @return A short description of the plugins behaviour
     */
    public String getDescription() {
        // This text appears on the plugin preferences screen. It also tells users where the
        // operation shows up.
        return "Permanently rename sets of documents using the values from another column such as Organism. Adds \"Batch Rename\" to Edit menu.";
    }

    /**
     * Return the help string for this plugin.
     *
     * @return a help string describing how to use the plugin
     */
    public String getHelp() {
        // This is empty, so the plugin itself provides no help text. The operation supplies its
        // own through BatchRenameOperation.getHelp.
        return "";
    }

    /**
     * Get the authors of the plugin
     *
     * @return the authors of the plugin
     */
    public String getAuthors() {
        return "Nordedex Ltd.";
    }

    /**
     * @return The version of the plugin
     */
    public String getVersion() {
        // This is the plugin's own version, separate from the API versions below.
        return "4.7.5";
    }

    /**
     * Defines the minimum Geneious version that this plugin requires.
     *
     * @return The minimum version of the Geneious API this plugin requires.
     */
    public String getMinimumApiVersion() {
        // The minimum API version is a string, but the maximum is an int that matches only the
        // major version.
        return "4.8";
    }

    /**
     * Defines the maximum Geneious version supported by this Plugin
     *
     * @return the maximum version of the Geneious API this plugin supports.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // This plugin provides exactly one operation, Batch Rename, which is added to the Edit
        // menu.
        return new DocumentOperation[] {
                new BatchRenameOperation()
        };
    }


}
