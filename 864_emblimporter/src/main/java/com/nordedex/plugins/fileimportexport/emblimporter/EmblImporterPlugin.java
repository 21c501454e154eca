/*
 * Registers an EMBL document importer with the host plugin framework, and supplies the plugin's
 * name, description and version and the bounds of the host API versions it declares support for.
 */
package com.nordedex.plugins.fileimportexport.emblimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class EmblImporterPlugin extends NordedexGeneiousPlugin {

    private static final String FORMAT_NAME = "EMBL";

    @Override
    public String getDescription() {
        return "Provides EMBL import";
    }

    @Override
    public String getName() {
        return "EMBL importer";
    }

    @Override
    public String getVersion() {
        return "11.0.5";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.1105";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Builds a new one-element array with a fresh EmblImporter on each call.
        return new DocumentFileImporter[] {
            new EmblImporter()
        };
    }
}
