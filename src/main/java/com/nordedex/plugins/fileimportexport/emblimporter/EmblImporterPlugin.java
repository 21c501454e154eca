/*
 * Registers an EMBL importer as a Geneious plugin, reporting its name, description, version and
 * API range, and handing the host one importer.
 */
package com.nordedex.plugins.fileimportexport.emblimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

/**
 * Provides import of EMBL files to Geneious
 */
public class EmblImporterPlugin extends NordedexGeneiousPlugin {
    /** The name of the imported format */
    private static final String FORMAT_NAME = "EMBL";

    public String getDescription() {
        // Yields "Provides EMBL import", built from the same constant as getName, so both labels
        // change together.
        return "Provides " + FORMAT_NAME + " import";
    }

    public String getName() {
        return FORMAT_NAME + " importer";
    }

    public String getVersion() {
        return "2025.2.1";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202521";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new array holding a new importer, so no importer instance is shared
        // between calls.
        return new DocumentFileImporter[] { new EmblImporter() };
    }

}
