/*
 * Registers one EMBL importer with the host, reporting its name, description, version and
 * supported API range, and builds a new EmblImporter each time importers are requested.
 */
package com.nordedex.plugins.fileimportexport.emblimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

/**
 * This is the plugin class for the EMBL Importer plugin.
 */
public class EmblImporterPlugin extends NordedexGeneiousPlugin {
    /**
     * Shared by the name and description, so changing it changes both, e.g. "EMBL importer" and
     * "Provides EMBL import".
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
        return "2020.0.5";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The maximum bound is a bare integer while this minimum is a string.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.202005";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] { new EmblImporter()};
    }
}
