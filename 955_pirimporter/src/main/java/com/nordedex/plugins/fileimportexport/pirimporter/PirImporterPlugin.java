/*
 * Registers one importer for the PIR/NBRF format with the plugin host, and reports its name,
 * description, version and supported API range.
 */
package com.nordedex.plugins.fileimportexport.pirimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class PirImporterPlugin extends NordedexGeneiousPlugin {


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
        // Builds a new PirImporter on every call, and it is the only importer this plugin offers.
        return new DocumentFileImporter[]{new PirImporter()};
    }


    /**
     * getName and getDescription both use this, so their labels agree; for example, getName gives
     * "PIR/NBRF importer".
     */
    private static final String FORMAT_NAME = "PIR/NBRF";

}
