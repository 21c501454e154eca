/*
 * Plugin entry point that declares its name, version and supported host API range, and exposes
 * EMBL import through a single EmblImporter.
 */
package com.nordedex.plugins.fileimportexport.emblimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class EmblImporterPlugin extends NordedexGeneiousPlugin {
    private static final String FORMAT_NAME = "EMBL";

    public String getDescription() {
        return "Provides EMBL import";
    }

    public String getName() {
        return "EMBL importer";
    }

    public String getVersion() {
        return "2027.0.0";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202700";
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new importer, so instances are not shared between callers.
        return new DocumentFileImporter[] {new EmblImporter()};
    }
}
