/*
 * Plugs an EMBL importer into the host plugin framework, declaring its name, version, description
 * and supported API range, and returning the importer from getDocumentFileImporters.
 */
package com.nordedex.plugins.fileimportexport.emblimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class EmblImporterPlugin extends NordedexGeneiousPlugin {
    private static final String FORMAT_NAME = "EMBL";

    public String getName() {
        return "EMBL importer";
    }

    public String getVersion() {
        return "2021.0.3";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202103";
    }

    public String getDescription() {
        return "Provides EMBL import";
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        // Builds a new array and a new EmblImporter on each call, so no importer instance is
        // shared between callers.
        return new DocumentFileImporter[] {
            new EmblImporter()
        };
    }
}
