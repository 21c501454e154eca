/*
 * Registers the RNA folding viewer with the Geneious plugin framework by supplying its name, help
 * and description text, API version bounds and the viewer factories the host uses to build
 * structure views.
 */
package com.nordedex.plugins.rnafold;

import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;

import java.io.File;

/**
 * Plugin entry class to link Geneious to the RNAFold View plugin.
 */

public class RNAFoldPlugin extends GeneiousPlugin {
    
    public String getName() {
        return "RNAFoldPlugin";
    }

    public String getHelp() {
        // The help text carries HTML bold tags around the tool name.
        return "Calculates and displays Secondary Structure for RNA and DNA sequences"
                + " or primers using the <b>Vienna</b> tools";
    }

    public String getDescription() {
        return "Calculates secondary structure for RNA and DNA sequences or"
                + " primers";
    }

    @Override
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        // Only the superclass setup runs here, so the plugin prepares no state of its own.
        super.initialize(pluginUserDirectory, pluginDirectory);
    }

    public String getAuthors() {

        return "Example Labs";
    }

    public String getVersion() {

        return "2026.1.2";

    }

    public String getMinimumApiVersion() {

        return "4.202612";
    }

    public int getMaximumApiVersion() {

        return 4;
    }

    public DocumentViewerFactory[] getDocumentViewerFactories() {

        // Two factories are registered that differ only in the boolean passed to the constructor,
        // so the host offers both viewer variants.
        return new DocumentViewerFactory[] {
                new RNAFoldViewerFactory(true), new RNAFoldViewerFactory(false)
            };

    }
}
