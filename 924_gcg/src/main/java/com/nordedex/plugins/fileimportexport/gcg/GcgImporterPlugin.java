/*
 * Registers a plugin that offers a single importer for the GCG format, building its name and
 * description from one shared format label and declaring fixed version and API compatibility
 * bounds.
 */
package com.nordedex.plugins.fileimportexport.gcg;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

/**
 * Provides import for Gcg format.
 */
public class GcgImporterPlugin extends NordedexGeneiousPlugin {

    private final static String FORMAT_NAME = "GCG";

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
        return "2026.1.4";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202614";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a fresh GcgImporter inside a new one-element array.
        return new DocumentFileImporter[]{new GcgImporter()};
    }




}
