/*
 * Registers a plugin whose only importer reads SnapGene .dna files, and reports its name,
 * description, version and accepted API range.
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

    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new importer instance.
        return new DocumentFileImporter[]{
                new SnapGeneFileImporter()
        };
    }

    public String getVersion() {
        return "2025.2.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202522";
    }

    @Override
    public int getMaximumApiVersion() {
        // The upper bound is the major API number 4 alone, while the minimum is a full version
        // string.
        return 4;
    }
}
