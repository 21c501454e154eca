/*
 * Identifies the plugin to the Geneious host through fixed name, help, description, author,
 * version and API-range strings, and contributes two RNA fold document viewers built from one
 * factory class.
 */
package com.nordedex.plugins.rnafold;

import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;

import java.io.File;

/**
 * Entry point for the RNA fold plugin.
 */
public class RNAFoldPlugin extends GeneiousPlugin {      
    @Override
    public String getName() {
        return "RNAFoldPlugin";
    }

    @Override
    public String getHelp() {
        // The help text carries an HTML bold tag, unlike the plain description below it.
        return "Calculates and displays Secondary Structure for RNA and DNA sequences or primers using the <b>Vienna</b> tools";
    }

    @Override
    public String getDescription() {
        return "Calculates secondary structure for RNA and DNA sequences or primers";
    }

    @Override
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        // Only defers to the base class, passing both directories through unchanged; no plugin
        // state is set up here.
        super.initialize(pluginUserDirectory, pluginDirectory);
    }

    @Override
    public String getAuthors() {
        return "Example Software";
    }

    @Override
    public String getVersion() {
        return "2026.1.5";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202615";
    }

    @Override 
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Both factories come from one class and differ only in the boolean flag; each call builds
        // a fresh pair of instances.
        return new DocumentViewerFactory[]{
                new RNAFoldViewerFactory(true),
                new RNAFoldViewerFactory(false)
        };
    }

 
}
