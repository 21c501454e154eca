/*
 * Declares a plugin that supplies one GCG file importer to the host, together with its name,
 * description, version and supported API range.
 */
package com.nordedex.plugins.fileimportexport.gcg;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class GcgImporterPlugin extends NordedexGeneiousPlugin {
    private static final String FORMAT = "GCG";

    public String getDescription() {
        return "Provides GCG import";
    }

    public String getName() {
        return "GCG importer";
    }

    public String getVersion() {
        return "2026.0.1";
    }

    /**
     * The maximum is returned as an int, while the minimum below is a string.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202601";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new importer, so callers never share one importer instance.
        return new DocumentFileImporter[]{new GcgImporter()};
    }

}
