/*
 * Supplies the host with one EMBL importer, plus fixed name, description, version and API version
 * values.
 */
package com.nordedex.plugins.fileimportexport.emblimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

/**
 * Plugin that provides the EMBL importer.
 */
public class EmblImporterPlugin extends NordedexGeneiousPlugin {

    private static final String FORMAT_NAME = "EMBL";

    public String getDescription() {
        return "Provides EMBL import";
    }

    public String getName() {
        return "EMBL importer";
    }

    public String getVersion() {
        return "2025.0.3";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The minimum API version is returned as a string, unlike the integer maximum above.
     */
    public String getMinimumApiVersion() {
        return "4.202503";
    }

    /**
     * Creates a new EmblImporter on every call, so repeated calls never share an importer
     * instance.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{new EmblImporter()};
    }
}
