/*
 * Registers a Geneious plugin that supplies one DNAStarImporter to the host, along with a fixed
 * name, description, version and supported API version range.
 */
package com.nordedex.plugins.fileimportexport.DNAStarImporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class DNAStarImporterPlugin extends NordedexGeneiousPlugin{
    private static final String DNASTAR_NAME = "DNAStar";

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
        return "2027.0.2";
    }   

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202702";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new DNAStarImporter, so callers never share an importer instance; the
        // array always holds exactly that one entry.
        return new DocumentFileImporter[] {
                new DNAStarImporter()
        };
    }
}
