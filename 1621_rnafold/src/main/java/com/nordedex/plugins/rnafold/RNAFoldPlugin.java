/*
 * Declares a plugin for the host application that reports its name, help text, version and
 * supported API range through overridden metadata methods. Its working output is the pair of
 * viewer factories handed over by getDocumentViewerFactories.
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
    public void initialize( File pluginUserDirectory, File pluginDirectory ) {
        super.initialize(pluginUserDirectory, pluginDirectory);
    }

    public String getAuthors() {
        return "Example Labs";
    }

    public String getVersion() {
        return "2020.0.4";
    }

    /**
     * The minimum is given as a dotted string, while the maximum below is a single integer.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.202004";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Both factories are the same class and differ only in the boolean passed to their
        // constructor.
        return new DocumentViewerFactory[]{new RNAFoldViewerFactory(true), new RNAFoldViewerFactory(false)};
    }
}
