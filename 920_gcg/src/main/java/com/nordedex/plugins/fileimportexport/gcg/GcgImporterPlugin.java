/*
 * Registers a GCG importer with the host as a plugin, supplying its name, description, version and
 * supported API range, and handing over a single GcgImporter.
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
        return "2021.0.1";
    }

    /**
     * The host compares its API against this maximum and the minimum below.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202101";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new array holding a fresh GcgImporter.
        return new DocumentFileImporter[] {
                new GcgImporter()
        };
    }

}
