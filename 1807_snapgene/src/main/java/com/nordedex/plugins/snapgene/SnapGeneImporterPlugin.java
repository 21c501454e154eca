/*
 * Registers one SnapGene .dna importer with the host plugin framework, along with its display
 * name, description, plugin version and the API range it accepts.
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
        // Each call builds a new importer, so callers get a one-element array they do not share.
        return new DocumentFileImporter[] {
                new SnapGeneFileImporter()
        };
    }

    @Override
    public String getVersion() {
        return "2027.0.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202702";
    }

    @Override
    public int getMaximumApiVersion() {
        // Only a major number is given as the upper bound, while the lower bound is a dotted
        // string.
        return 4;
    }
}
