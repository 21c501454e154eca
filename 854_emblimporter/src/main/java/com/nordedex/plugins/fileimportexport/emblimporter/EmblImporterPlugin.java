/*
 * Registers EMBL import with the host plugin framework, reporting its name, description and
 * supported API range, and supplying the importer that does the reading.
 */
package com.nordedex.plugins.fileimportexport.emblimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class EmblImporterPlugin extends NordedexGeneiousPlugin {

    /**
     * Shared by the description and the name, so changing it updates both strings together.
     */
    private static final String FORMAT_NAME = "EMBL";

    public String getDescription() {
        return "Provides " + FORMAT_NAME + " import";
    }

    public String getName() {
        return FORMAT_NAME + " importer";
    }

    public String getVersion() {
        return "2026.0.2";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202602";
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        // Builds a fresh importer on each call instead of reusing one.
        return new DocumentFileImporter[]{new EmblImporter()};
    }
}
