/*
 * Registers the structure plugin with the host application, giving its name, help and description
 * text, author, version and API bounds, and two viewer factories.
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
        return "2025.0.3";
    }

    public String getMinimumApiVersion() {
        return "4.202503";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Supplies two viewer factories, one built with true and one with false, so each variant
        // is registered separately.
        return new DocumentViewerFactory[]{new RNAFoldViewerFactory(true), new RNAFoldViewerFactory(false)};

    }


}
