/*
 * Registers one GCG importer with the host plugin framework, and supplies its display name,
 * description, version and the API versions it works with.
 */
package com.nordedex.plugins.fileimportexport.gcg;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class GcgImporterPlugin extends NordedexGeneiousPlugin {
    /**
     * Used by both getDescription and getName, so changing it renames the plugin in both places.
     */
    private static final String FORMAT_NAME = "GCG";
    
    @Override
    public String getDescription() {
        return "Provides " + FORMAT_NAME + " import";
    }

    @Override
    public String getName() {
        return FORMAT_NAME + " importer";
    }

    @Override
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
        // Each call builds a fresh GcgImporter in a one-element array.
        return new DocumentFileImporter[] { new GcgImporter() };
    }
}
