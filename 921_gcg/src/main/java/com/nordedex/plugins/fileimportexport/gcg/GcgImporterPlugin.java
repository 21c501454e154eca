/*
 * Registers one GCG file importer with the plugin host and reports the plugin's name, description,
 * version and the API range it supports.
 */
package com.nordedex.plugins.fileimportexport.gcg;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class GcgImporterPlugin extends NordedexGeneiousPlugin {

    /**
     * Shared by the description and the name, giving "Provides GCG import" and "GCG importer".
     */
    private static final String FORMAT_NAME = "GCG";

    public String getDescription() {
        return "Provides " + FORMAT_NAME + " import";
    }

    public String getName() {
        return FORMAT_NAME + " importer";
    }

    public String getVersion() {
        return "2026.1.5";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202615";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Builds a new importer on each call.
        return new DocumentFileImporter[]{new GcgImporter()};
    }
}
