/*
 * Registers one GCG file importer with the host plugin framework, supplying its display name,
 * description, version and the API version range it accepts.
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
        return "2027.0.2";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The minimum API version is a dotted string, while the maximum is only the whole number 4.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.202702";
    }

    /**
     * Each call builds a new array holding a fresh GcgImporter.
     */
    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {new GcgImporter()};
    }
}
