/*
 * Registers a host plugin that supplies its name, description, version, API version bounds and one
 * GCG file importer.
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
        return "2026.1.3";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }


    @Override
    public String getMinimumApiVersion() {
        return "4.202613";
    }

    /**
     * Each call builds a new one-element array holding a new GcgImporter, so the caller never
     * shares an array or importer instance with earlier calls.
     */
    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {new GcgImporter()};
    }
}
