/*
 * Registers the SnapGene .dna importer with the host application, supplying its display name,
 * description, plugin version and the supported API version range.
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
        // A fresh DnaFileImporter is created on every call rather than shared.
        return new DocumentFileImporter[] {new DnaFileImporter()};
    }

    @Override
    public String getVersion() {
        return "2020.0.4";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202004";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }
}
