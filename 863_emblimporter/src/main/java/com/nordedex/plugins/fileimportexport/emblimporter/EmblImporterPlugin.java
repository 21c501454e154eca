/*
 * Declares a plugin that supplies EMBL file import, reporting its name, description, version and
 * supported API range, and handing out a single EmblImporter.
 */
package com.nordedex.plugins.fileimportexport.emblimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

/**
 *
 * Provides EMBL import
 */
public class EmblImporterPlugin extends NordedexGeneiousPlugin {
    private static final String FORMAT_NAME = "EMBL";

    public String getDescription() {
        return "Provides EMBL import";
    }

    @Override
    public String getName() {
        // Built from FORMAT_NAME, giving "EMBL importer".
        return FORMAT_NAME + " importer";
    }

    @Override
    public String getVersion() {
        return "2026.1.3";
    }

    /**
     * The maximum is returned as an int, while the minimum below is a string.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202613";
    }

    //The file format importers, as an array.
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new array holding a new EmblImporter.
        return new DocumentFileImporter[]{
                new EmblImporter()
        };
    }
}
