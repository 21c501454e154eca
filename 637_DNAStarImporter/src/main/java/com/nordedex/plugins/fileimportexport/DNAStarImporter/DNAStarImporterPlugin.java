/*
 * Registers a Geneious plugin that supplies one DNAStar document importer plus its name,
 * description, version and accepted plugin API range.
 */
package com.nordedex.plugins.fileimportexport.DNAStarImporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class DNAStarImporterPlugin extends NordedexGeneiousPlugin {

    private static final String DNA_STAR = "DNAStar";

    @Override
    public String getDescription() {
        return "Provides DNAStar import";
    }

    @Override
    public String getName() {
        return "DNAStar importer";
    }

    @Override
    public String getVersion() {
        return "11.0.5";
    }

    @Override
    public int getMaximumApiVersion() {
        // Upper API bound is a bare major number; the lower bound below is a finer-grained string.
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.1105";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new importer.
        return new DocumentFileImporter[] {new DNAStarImporter()};
    }
}
