/*
 * Registers a plugin that supplies a single PIR/NBRF document importer, along with its name,
 * description, version and the API version range it declares.
 */
package com.nordedex.plugins.fileimportexport.pirimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class PirImporterPlugin extends NordedexGeneiousPlugin {
    private static final String FORMAT_NAME = "PIR/NBRF";


    public String getDescription() {
        return "Provides PIR/NBRF import";
    }

    public String getName() {
        return "PIR/NBRF importer";
    }


    public String getVersion() {
        return "2026.1.1";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202611";
    }

    /**
     * Builds a fresh one-element array holding a new PirImporter on each call.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{new PirImporter()};
    }
}
