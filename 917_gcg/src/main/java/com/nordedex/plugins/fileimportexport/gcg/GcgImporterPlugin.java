/*
 * Declares a plugin that offers GCG file import, reports its name, description, version and API
 * version bounds, and supplies a GcgImporter as its only file importer.
 */
package com.nordedex.plugins.fileimportexport.gcg;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

/**
 * A plugin to import GCG files.
 */
public class GcgImporterPlugin extends NordedexGeneiousPlugin {

    private static final String GCG_NAME = "GCG";

    public String getDescription() {
        return "Provides GCG import";
    }

    public String getName() {
        return "GCG importer";
    }

    public String getVersion() {
        return "2027.0.0";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202700";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call returns a new array holding a new GcgImporter.
        return new DocumentFileImporter[]{new GcgImporter()};
    }
}
