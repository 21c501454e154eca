/*
 * Registers a host-application plugin that describes itself through name, help, description,
 * author and version strings, states the API range it accepts, and contributes two document viewer
 * factories that differ only in a boolean constructor argument.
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
    public void initialize(File pluginUserDirectory, File pluginDirectory)
    {
        // Only delegates to the superclass, so the two directories get no plugin-specific handling
        // here.
        super.initialize(pluginUserDirectory, pluginDirectory);
    }

    public String getAuthors() {
        return "Example Plugin Labs";
    }

    public String getVersion() {
        return "2027.0.0";
    }

    public String getMinimumApiVersion() {
        return "4.202700";
    }

    /**
     * The upper bound is an int, while the minimum above is a string.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    // One viewer per boolean mode of the factory
    public DocumentViewerFactory[] getDocumentViewerFactories()
    {
        // Each call builds a new array holding new factory instances.
        return new DocumentViewerFactory[]
        {
            new RNAFoldViewerFactory(true),
            new RNAFoldViewerFactory(false)
        };
    }

}
