/*
 * Declares a plugin that gives the host application its name, help text, description, authors,
 * version and supported API range, and supplies two viewer factories. The host reads these through
 * the overridden getters; no state is kept.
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
        return "Calculates and displays Secondary Structure for RNA and DNA sequences or primers using the " +
                "<b>Vienna</b> tools";
    }

    public String getDescription() {
        return "Calculates secondary structure for RNA and DNA sequences or primers";
    }

    @Override
    public void initialize(File pluginDirectory, File dataDirectory) {
        // Only delegates to the superclass; no plugin-specific setup happens here.
        super.initialize(pluginDirectory, dataDirectory);
    }

    public String getAuthors() {
        return "Example Labs";
    }

    public String getVersion() {
        return "9.1.2";
    }

    public String getMinimumApiVersion() {
        return "4.912";
    }

    /**
     * Returned as an int, unlike the string minimum above.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Each call builds a new array holding two factories that differ only in their boolean
        // argument.
        return new DocumentViewerFactory[]{new RNAFoldViewerFactory(true), new RNAFoldViewerFactory(false)};
    }
}
