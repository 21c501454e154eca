package com.nordedex.plugins.sequenceConcatenation;

import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;

/**
 * Plugin for sequence concatenation in Geneious.
 */
public class SequenceConcatenationPlugin extends GeneiousPlugin {
    /**
     * Gets an html formatted help or null. Allows the plugin to provide some
     * descriptive information about the plugin to the user.
     *
     * @return a string containing html formatted help about the plugin.
     */
    public String getHelp() {
        // Returning null means the plugin gives no extra help text; the operation supplies its
        // own.
        return null;
    }

    /**
     * @return the author of this plugin
     */
    public String getAuthors() {
        return "Example Labs";
    }

    /**
     * @return the name of this plugin as it will be referred to in the the interface.
     */
    public String getName() {
        return "Sequence Concatenation";
    }

    /**
     * @return a description of this plugin.
     */
    public String getDescription() {
        return "Provides the ability to concatenate sequences or sequence alignments";
    }

    /**
     * @return The version of this plugin.
     */
    public String getVersion() {
        return "5.4.4";
    }

    @Override
    public int getMaximumApiVersion() {
        // Together with the minimum below, this sets the range of Geneious plugin API versions
        // this plugin declares it supports; the maximum is a major version only.
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        // The minimum is a full version string, while the maximum is an int.
        return "4.44";
    }

    /**
     * @return the Operations that this plugin implements.
     */
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[]{operation};
    }

    /**
     * One operation instance is created with the plugin, and getDocumentOperations returns this
     * same instance on every call.
     */
    DocumentOperation operation = new ConcatenationOperation();



}
