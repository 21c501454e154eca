/*
 * Declares a Geneious plugin that offers one importer for SnapGene .dna files, plus its name,
 * description, version and supported API range.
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
        // Each call builds a new one-element array with a fresh importer instance.
        return new DocumentFileImporter[]{new SnapGeneFileImporter()};
    }

    @Override
    public String getVersion() {
        return "2021.0.3";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202103";
    }

    @Override
    public int getMaximumApiVersion() {
        // Only the major API number is given here, while the minimum is a full version string.
        return 4;
    }

}
