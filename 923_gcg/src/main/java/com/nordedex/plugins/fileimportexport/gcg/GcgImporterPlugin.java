/*
 * Plugin entry point that gives its name, description, version and supported API range, and
 * supplies a GCG importer as its only document file importer.
 */
package com.nordedex.plugins.fileimportexport.gcg;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class GcgImporterPlugin extends NordedexGeneiousPlugin {

    private static final String FORMAT_NAME = "GCG";

    public String getDescription() {
        return "Provides GCG import";
    }

    public String getName() {
        return "GCG importer";
    }

    public String getVersion() {
        return "11.1.5";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.1115";
    }

    /**
     * Each call builds a new GcgImporter, so separate calls never share an importer instance
     * through this method.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {new GcgImporter()};
    }
}
