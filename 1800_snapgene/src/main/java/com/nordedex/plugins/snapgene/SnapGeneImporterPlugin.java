/*
 * Registers a plugin that offers a single importer for .dna files, and gives the host its name,
 * description, version and supported API range.
 */
package com.nordedex.plugins.snapgene;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class SnapGeneImporterPlugin extends NordedexGeneiousPlugin {

    public String getDescription() {
        return "Import .dna files created by SnapGene.";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // A new importer instance is built on each call.
        return new DocumentFileImporter[]{new SnapGeneFileImporter()};
    }

    public String getName() {
        return "SnapGene DNA File Importer";
    }

    @Override
    public String getVersion() {
        return "2026.1.5";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202615";
    }

    /**
     * The maximum is a bare int major number, while the minimum is a finer-grained string.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }
}
