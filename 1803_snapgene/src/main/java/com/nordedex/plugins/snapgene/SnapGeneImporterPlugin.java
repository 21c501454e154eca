/*
 * Registers a plugin with the host, giving its name, description, version bounds and the one
 * importer it offers for .dna files.
 */
package com.nordedex.plugins.snapgene;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

/**
 * @version 2026.1.2
 */
public class SnapGeneImporterPlugin extends NordedexGeneiousPlugin {
    @Override
    public String getName() {
        return "SnapGene DNA File Importer";
    }

    @Override
    public String getDescription() {
        return "Import .dna files created by SnapGene.";
    }

    /**
     * Builds a new one-element array on each call, so every caller gets its own importer instance.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {
            new SnapGeneFileImporter()
        };
    }

    @Override
    public String getVersion() {
        return "2026.1.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202612";
    }

    /**
     * Returns a bare int, unlike the string minimum, and 4 matches the leading part of that
     * minimum.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }
}
