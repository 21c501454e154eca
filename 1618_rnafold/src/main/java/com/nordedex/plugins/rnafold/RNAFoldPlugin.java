/*
 * Registers an RNA/DNA secondary-structure plugin with the host by reporting its name, help text,
 * authors and API range, and by handing over two viewer factories that differ only in their
 * boolean flag.
 */
package com.nordedex.plugins.rnafold;

import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;

import java.io.File;

/**
 * Plugin providing RNA/DNA secondary structure viewers.
 */
public class RNAFoldPlugin extends GeneiousPlugin{

    public RNAFoldPlugin() { }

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
        // Delegates to the base class so its setup of the plugin directories still runs.
        super.initialize(pluginUserDirectory, pluginDirectory);
    }

    public String getAuthors() {
        return "Example Plugin Authors";
    }


    public String getVersion() {
        return "2027.0.2";
    }

    public String getMinimumApiVersion() {
        return "4.202702";
    }


    /**
     * The upper bound is a bare major number, unlike the dotted minimum string.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Each call builds two new factory instances, one with the flag set and one without.
        return new DocumentViewerFactory[]{new RNAFoldViewerFactory(true), new RNAFoldViewerFactory(false)};
    }

}
