/*
 * Registers a plugin that contributes one GCG document importer, with its name and description
 * both built from a shared format-name constant.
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
        return "9.0.4";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.904";
    }

    /**
     * Builds a new GcgImporter on every call and returns it as the array's only element.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{new GcgImporter()};
    }
}
