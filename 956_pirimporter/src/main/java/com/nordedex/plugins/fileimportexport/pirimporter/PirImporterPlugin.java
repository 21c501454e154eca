/*
 * Registers a single importer for the PIR/NBRF sequence format with the host plugin framework,
 * which reads this class's name, version and API range before asking it for importers.
 */
package com.nordedex.plugins.fileimportexport.pirimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class PirImporterPlugin extends NordedexGeneiousPlugin {

    private static final String FORMAT_NAME = "PIR/NBRF";

    @Override
    public String getName() {
        // Yields "PIR/NBRF importer", so the name tracks the shared format label.
        return FORMAT_NAME + " importer";
    }

    @Override
    public String getDescription() {
        return "Provides PIR/NBRF import";
    }

    @Override
    public String getVersion() {
        return "2026.1.2";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202612";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new array with a fresh PirImporter instance.
        return new DocumentFileImporter[] {
                new PirImporter()
        };
    }


}
