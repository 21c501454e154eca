/*
 * Registers the EMBL importer with the plugin framework. Its name and description are built from
 * one format string, and it declares its own version and the range of API versions it supports.
 * Each request for importers returns a newly created EmblImporter.
 */
package com.nordedex.plugins.fileimportexport.emblimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

/**
 * Plugin for importing EMBL format files.
 */
public class EmblImporterPlugin extends NordedexGeneiousPlugin {
    private final String formatName = "EMBL";

    public String getDescription() {
        return "Provides " + formatName + " import";
    }

    public String getName() {
        return formatName + " importer";
    }

    public String getVersion() {
        return "3.0.6";
    }

    @Override
    public int getMaximumApiVersion() {
        return 3;
    }

    @Override
    public String getMinimumApiVersion() {
        return "3.2";
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] { new EmblImporter() };
    }
}
