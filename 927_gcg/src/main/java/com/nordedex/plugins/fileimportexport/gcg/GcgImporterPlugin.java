/*
 * Registers one GCG file importer with the host plugin framework and reports the plugin's name,
 * description, version and supported API version range.
 */
package com.nordedex.plugins.fileimportexport.gcg;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class GcgImporterPlugin extends NordedexGeneiousPlugin {

    private final static String FORMAT_NAME = "GCG";

    public String getDescription() {
        return "Provides GCG import";
    }

    public String getName() {
        return FORMAT_NAME + " importer";
    }

    public String getVersion() {
        return "2020.0.4";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202004";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a fresh one-element array holding a new GcgImporter instance.
        return new DocumentFileImporter[] {
           new GcgImporter()
        };
    }
}
