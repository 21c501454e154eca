/*
 * Registers one SnapGene .dna file importer with the host plugin framework, and supplies its
 * display name, description and supported API version range.
 */
package com.nordedex.plugins.snapgene;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class SnapGeneImporterPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "SnapGene DNA File Importer";
    }

    public String getDescription() {
        return "Import .dna files created by SnapGene.";
    }

    /**
     * Builds a new one-element array on every call, so each caller gets its own importer instance.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{new SnapGeneFileImporter()};
    }

    @Override
    public String getVersion() {
        return "2026.1.4";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202614";
    }

    /**
     * The upper bound is the bare major number 4, while the minimum is a full version string.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }
}
