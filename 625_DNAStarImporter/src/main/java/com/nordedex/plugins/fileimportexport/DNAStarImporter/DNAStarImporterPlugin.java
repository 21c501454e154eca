/*
 * Registers a Geneious plugin that supplies one DNAStar document importer, together with its name,
 * description, version string and the minimum and maximum API versions it declares.
 */
package com.nordedex.plugins.fileimportexport.DNAStarImporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class DNAStarImporterPlugin extends NordedexGeneiousPlugin {
    private final String fileTypeName = "DNAStar";

    public String getDescription() {
        return "Provides DNAStar import";
    }

    public String getName() {
        return "DNAStar importer";
    }

    public String getVersion() {
        return "3.0.6";
    }

    @Override
    public int getMaximumApiVersion() {
        return 3;
    }

    @Override
    public String getMinimumApiVersion() {
        return "3.2";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // A new importer instance is created on each call.
        return new DocumentFileImporter[] {new DNAStarImporter()};
    }
}
