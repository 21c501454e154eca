/*
 * Plugin that supplies one EmblImporter and reports its name, description, version and supported
 * API version range.
 */
package com.nordedex.plugins.fileimportexport.emblimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class EmblImporterPlugin extends NordedexGeneiousPlugin {
    private static final String EMBL_FORMAT_NAME = "EMBL";

    public String getDescription() {
        return "Provides EMBL import";
    }

    public String getName() {
        return "EMBL importer";
    }

    public String getVersion() {
        return "11.1.5";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The minimum API version is returned as a string, unlike the integer maximum above.
     */
    public String getMinimumApiVersion() {
        return "4.1115";
    }

    /**
     * Each call builds a new EmblImporter, so no importer instance is shared between calls.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{new EmblImporter()};
    }
}
