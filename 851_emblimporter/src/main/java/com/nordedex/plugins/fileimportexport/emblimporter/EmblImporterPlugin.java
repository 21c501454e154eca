/*
 * Declares an EMBL import plugin that reports its name, description, version and supported API
 * range, and hands out one EmblImporter for the host to use.
 */
package com.nordedex.plugins.fileimportexport.emblimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class EmblImporterPlugin extends NordedexGeneiousPlugin {
    /**
     * Shared by getName and getDescription, giving "EMBL importer" and "Provides EMBL import".
     */
    private static final String FORMAT_NAME = "EMBL";

    public String getDescription() {
        return "Provides " + FORMAT_NAME + " import";
    }

    public String getName() {
        return FORMAT_NAME + " importer";
    }

    public String getVersion() {
        return "9.1.8";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.918";
    }

    /**
     * Each call builds a new array holding a fresh EmblImporter.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{new EmblImporter()};
    }
}
