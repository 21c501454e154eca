/*
 * Registers one PirImporter with the plugin framework, and supplies the plugin's name,
 * description, version and supported API range.
 */
package com.nordedex.plugins.fileimportexport.pirimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

/**
 * Plugin class for the PIR importer plugin.
 */
public class PirImporterPlugin extends NordedexGeneiousPlugin {

    /**
     * Used by getName, which returns "PIR/NBRF importer".
     */
    private static final String FORMAT_NAME = "PIR/NBRF";

    public String getDescription() {
        return "Provides PIR/NBRF import";
    }

    public String getName() {
        return FORMAT_NAME + " importer";
    }

    public String getVersion() {
        return "9.0.4";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.904";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new array holding a new PirImporter instance.
        return new DocumentFileImporter[] {
                new PirImporter()
        };
    }
}
