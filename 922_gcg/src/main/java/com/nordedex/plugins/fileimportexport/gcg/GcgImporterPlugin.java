/*
 * Registers a Geneious plugin that offers GCG import through one importer, and reports the
 * plugin's name, description and the API versions it accepts.
 */
package com.nordedex.plugins.fileimportexport.gcg;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class GcgImporterPlugin extends NordedexGeneiousPlugin {

    private static final String FORMAT_NAME = "GCG";

    public String getDescription() {
        return "Provides " + FORMAT_NAME + " import";
    }

    public String getName() {
        return FORMAT_NAME + " importer";
    }

    public String getVersion() {
        return "2025.1.3";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The upper API limit is given as a whole number, while this lower limit is given as a string.
     */
    public String getMinimumApiVersion() {
        return "4.202513";
    }

    /**
     * Each call builds a new importer.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{new GcgImporter()};
    }
}
