/*
 * Registers a Geneious plugin that offers exactly one importer, SnapGeneFileImporter, and reports
 * fixed name, description, plugin version and supported API range.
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

        return new DocumentFileImporter[]{new SnapGeneFileImporter()};
    }

    @Override
    public String getVersion() {
        return "2025.0.3";
    }

    @Override
    public String getMinimumApiVersion() {
        // The minimum API is given as a full version string, while the maximum below is only the
        // major version number.
        return "4.202503";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }
}
