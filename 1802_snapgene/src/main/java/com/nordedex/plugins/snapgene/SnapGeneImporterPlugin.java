/*
 * Registers a named, versioned plugin that supplies one importer for SnapGene .dna files and
 * states the host API versions it supports.
 */
package com.nordedex.plugins.snapgene;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class SnapGeneImporterPlugin extends NordedexGeneiousPlugin{

    public String getName() {
        return "SnapGene DNA File Importer";
    }

    public String getDescription() {
        return "Import .dna files created by SnapGene.";

    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new importer, and the array always holds exactly one element.
        return new DocumentFileImporter[]{ new SnapGeneFileImporter() };
    }

    public String getVersion() {
        return "2026.1.3";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202613";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }
}
