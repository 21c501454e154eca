/*
 * Registers EMBL file import with Geneious, reporting name, description, version and supported API
 * range, and supplying one EmblImporter that does the reading.
 */
package com.nordedex.plugins.fileimportexport.emblimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

/**
 * EmblImporter plugin class representing the entry point for Geneious.
 */
@SuppressWarnings("UnusedDeclaration")
public class EmblImporterPlugin extends NordedexGeneiousPlugin {
    private static final String FORMAT_NAME = "EMBL";

    public String getDescription() {
        return "Provides EMBL import";
    }

    public String getName() {
        return "EMBL importer";
    }

    public String getVersion() {
        return "2026.0.1";
    }

    @Override
    public int getMaximumApiVersion() {
        // Upper end of the supported API range; the lower end comes from getMinimumApiVersion.
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202601";
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new one-element array holding a new EmblImporter.
        return new DocumentFileImporter[]{new EmblImporter()};
    }
}
