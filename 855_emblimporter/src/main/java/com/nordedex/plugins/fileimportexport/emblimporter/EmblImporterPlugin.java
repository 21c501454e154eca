/*
 * Registers an EMBL importer with the host plugin framework, reporting name, description, version
 * and supported API range, and supplying one EmblImporter as its only document file importer.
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
        return "2025.1.3";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202513";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Builds a new importer on each call rather than caching one.
        return new DocumentFileImporter[]{new EmblImporter()};
    }
}
