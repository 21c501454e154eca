/*
 * Plugin entry point that gives the host its name, help text, description, author, version and
 * accepted API range, and registers the secondary-structure viewers. Initialization only defers to
 * the superclass.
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
        super.initialize(pluginUserDirectory, pluginDirectory);

    }

    public String getAuthors() {
        return "Nordedex";
    }

    public String getVersion() {
        return "2025.1.3";
    }

    public String getMinimumApiVersion() {
        return "4.202513";
    }

    @Override
    public int getMaximumApiVersion() {
        // Only API major version 4 is accepted, the same major number that begins the minimum
        // version string above.
        return 4;
    }



    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Two factories are registered that differ only in their boolean argument, so the host can
        // offer two variants of the viewer.
        return new DocumentViewerFactory[] {new RNAFoldViewerFactory(true), new RNAFoldViewerFactory(false)};
    }

}
