/*
 * Describes a secondary-structure plugin to the host application through fixed name, help,
 * description, author and version strings, and supplies the viewer factories that do the actual
 * work. The host reads these values through the overridden getters; no state is kept beyond what
 * the superclass initialization holds.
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
        // Only delegates to the superclass, so no plugin-specific setup runs before the factories
        // are requested.
        super.initialize(pluginUserDirectory, pluginDirectory);
    }

    @Override
    public String getAuthors() {
        return "Example Labs";
    }

    @Override
    public String getVersion() {
        return "2026.1.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202611";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Builds two factories from the same class, differing only in the boolean constructor
        // argument, so the host registers two separate viewers.
        return new DocumentViewerFactory[] {
                new RNAFoldViewerFactory(true),
                new RNAFoldViewerFactory(false)
        };
    }
}
