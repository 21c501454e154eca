/*
 * Registers one DNAStar document importer with the host application and reports the plugin's name,
 * description, version and supported API version range.
 */
package com.nordedex.plugins.fileimportexport.DNAStarImporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

/**
 * Plugin class for DNA Star Importer
 * 
 */
public class DNAStarImporterPlugin extends NordedexGeneiousPlugin {
    private static final String DNA_STAR_NAME = "DNAStar";

    @Override
    public String getDescription() {
        return "Provides DNAStar import";
    }

    @Override
    public String getName() {
        // Builds the displayed name from the shared constant, giving "DNAStar importer".
        return DNA_STAR_NAME + " importer";
    }

    @Override
    public String getVersion() {
        return "2020.0.4";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202004";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call allocates a fresh array holding a new importer instance.
        return new DocumentFileImporter[] { new DNAStarImporter() };
    }
 
}
