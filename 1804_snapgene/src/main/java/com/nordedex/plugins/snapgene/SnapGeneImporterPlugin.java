/*
 * Registers a plugin with the host framework, supplying its display name, description, version and
 * API version bounds, and offers a SnapGeneFileImporter as its only document file importer.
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
        // Each call builds a new array with a new importer instance, so no array or importer is
        // shared between callers.
        return new DocumentFileImporter[] {
                new SnapGeneFileImporter()
        };
    }

    @Override
    public String getVersion() {
        return "2026.0.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202601";
    }

    @Override
    public int getMaximumApiVersion() {
        // The upper bound is a bare int, while the lower bound is a dotted string.
        return 4;
    }
}
