/*
 * Registers a plugin that offers one document file importer, and supplies its display name,
 * description, plugin version and the range of host API versions it accepts.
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
        // Builds a new importer instance on every call and returns it as the array's only entry.
        return new DocumentFileImporter[]{new SnapGeneFileImporter()};
    }

    @Override
    public String getVersion() {
        return "2026.0.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202602";
    }

    @Override
    public int getMaximumApiVersion() {
        // Returns a bare major version as an int, unlike the dotted string minimum above.
        return 4;
    }
}
