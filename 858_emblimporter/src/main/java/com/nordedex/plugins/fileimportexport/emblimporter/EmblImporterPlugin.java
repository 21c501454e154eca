/*
 * Registers one EMBL document importer with the host plugin framework, and reports its name,
 * description, version and supported API range as fixed values.
 */
package com.nordedex.plugins.fileimportexport.emblimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class EmblImporterPlugin extends NordedexGeneiousPlugin {
    /**
     * getName and getDescription both build on this value, so editing it changes both strings,
     * e.g. "EMBL importer".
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
        return "2026.1.1";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202611";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Builds a new one-element importer array on each call.
        return new DocumentFileImporter[]{new EmblImporter()};
    }
}
