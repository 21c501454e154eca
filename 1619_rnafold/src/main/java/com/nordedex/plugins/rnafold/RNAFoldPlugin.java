/*
 * Registers a plugin with the host application, supplying its name, help, description, author,
 * version and API-range metadata, and contributing viewer factories for secondary-structure
 * display. The host calls initialize with the user and plugin directories; they go straight to the
 * superclass.
 */
package com.nordedex.plugins.rnafold;

import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;

import java.io.File;

public class RNAFoldPlugin extends GeneiousPlugin {
    @Override
    public String getName() {
        return "RNAFoldPlugin";
    }

    @Override
    public String getHelp() {
        return "Calculates and displays Secondary Structure for RNA and DNA sequences or primers using the <b>Vienna</b> tools";
    }

    @Override
    public String getDescription() {
        return "Calculates secondary structure for RNA and DNA sequences or primers";
    }

    @Override
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        super.initialize(pluginUserDirectory, pluginDirectory);
    }

    @Override
    public String getAuthors() {
        return "Example Labs";
    }

    @Override
    public String getVersion() {
        return "2021.0.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202101";
    }

    @Override
    public int getMaximumApiVersion() {
        // Returns only a major API number, whereas the minimum above is a dotted string.
        return 4;
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Two factories are returned, one built with true and one with false.
        return new DocumentViewerFactory[] { new RNAFoldViewerFactory(true), new RNAFoldViewerFactory(false) };
    }
}
