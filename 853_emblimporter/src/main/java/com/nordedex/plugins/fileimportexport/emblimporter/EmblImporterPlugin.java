/*
 * Declares a plugin that offers EMBL import, giving the host plugin base class its name,
 * description, version and supported API version range, and exposing the one importer through
 * getDocumentFileImporters.
 */
package com.nordedex.plugins.fileimportexport.emblimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class EmblImporterPlugin extends NordedexGeneiousPlugin {

    /**
     * Shared by getName and getDescription, so renaming the format changes both strings together.
     */
    private static final String FORMAT_NAME = "EMBL";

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
        return "2026.1.5";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202615";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Builds a new one-element array holding a fresh importer on each call.
        return new DocumentFileImporter[] {
                new EmblImporter()
        };
    }
}
