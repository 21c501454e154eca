/*
 * Registers a GCG file importer with the host plugin framework, reporting its name, description,
 * version and supported API range, and supplying the importer that does the reading.
 */
package com.nordedex.plugins.fileimportexport.gcg;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class GcgImporterPlugin extends NordedexGeneiousPlugin {

    private static final String FORMAT_NAME = "GCG";

    @Override
    public String getDescription() {
        return "Provides GCG import";
    }

    @Override
    public String getName() {
        return "GCG importer";
    }

    @Override
    public String getVersion() {
        return "2027.0.1";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The minimum API version is a string, while the maximum is only an int major version.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.202701";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new array holding a new GcgImporter.
        return new DocumentFileImporter[] { new GcgImporter() };
    }

}
