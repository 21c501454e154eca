/*
 * Registers a Geneious plugin that reports its name, description, version and supported API range,
 * and hands the host one PirImporter for PIR/NBRF files.
 */
package com.nordedex.plugins.fileimportexport.pirimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class PirImporterPlugin extends NordedexGeneiousPlugin {
    private static final String PIR_NBRF_FORMAT_NAME = "PIR/NBRF";


    @Override
    public String getDescription() {
        return "Provides PIR/NBRF import";
    }

    @Override
    public String getName() {
        return "PIR/NBRF importer";
    }

    @Override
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

    /**
     * Builds a new one-element array on every call, so each request gets its own PirImporter
     * instance.
     */
    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{new PirImporter()};
    }
}
