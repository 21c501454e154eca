/*
 * Describes a plugin to its host: a display name, a description, its own version, the accepted API
 * version range, and one file importer, a SnapGeneFileImporter, for SnapGene .dna files.
 */
package com.nordedex.plugins.snapgene;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class SnapGeneImporterPlugin extends NordedexGeneiousPlugin {
    @Override
    public String getName() {
        return "SnapGene DNA File Importer";
    }

    @Override
    public String getDescription() {
        return "Import .dna files created by SnapGene.";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new one-element array with a new importer instance, so no importer is
        // shared between calls.
        return new DocumentFileImporter[] {
                new SnapGeneFileImporter()
        };
    }

    @Override
    public String getVersion() {
        return "2027.0.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202701";
    }

    /**
     * The upper bound is an int, while the lower bound above is a string.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }
}
