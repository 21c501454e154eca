/*
 * Declares a Geneious plugin that supplies two secondary-structure viewers, built from
 * RNAFoldViewerFactory with the flags true and false. Its other methods return fixed strings that
 * describe the plugin and the API versions it needs.
 */
package com.nordedex.plugins.rnafold;

import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;

import java.io.File;

public class RNAFoldPlugin extends GeneiousPlugin {

    public String getName() {
        return "RNAFoldPlugin";
    }

    public String getHelp() {
        return "Calculates and displays Secondary Structure for RNA and DNA sequences or primers using the <b>Vienna</b> tools";
    }

    public String getDescription() {
        return "Calculates secondary structure for RNA and DNA sequences or primers";
    }

    @Override
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        // Only delegates to the superclass and adds no setup of its own.
        super.initialize(pluginUserDirectory, pluginDirectory);
    }

    public String getAuthors() {
        return "Example Labs";
    }

    public String getVersion() {
        return "2026.1.3";
    }

    public String getMinimumApiVersion() {
        return "4.202613";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Each call builds a new array holding two new factory instances.
     */
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[] {
                new RNAFoldViewerFactory(true),
                new RNAFoldViewerFactory(false)
        };
    }
}
