/*
 * Registers a single EmblImporter with the host and declares the range of plugin API versions it
 * supports. The maximum is given as an int and the minimum as a string.
 */
package com.nordedex.plugins.fileimportexport.emblimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

/**
 * Plugin providing the EMBL importer
 */
public class EmblImporterPlugin extends NordedexGeneiousPlugin {

    private static final String FORMAT_NAME = "EMBL";

    public String getDescription() {
        return "Provides EMBL import";
    }

    public String getName() {
        return "EMBL importer";
    }

    public String getVersion() {
        return "11.1.2";
    }

    public int getMaximumApiVersion() {
        return 4;
    }


    @Override
    public String getMinimumApiVersion() {
        return "4.1112";
    }

    /**
     * Each call builds a new importer instance.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {new EmblImporter()};
    }
}
