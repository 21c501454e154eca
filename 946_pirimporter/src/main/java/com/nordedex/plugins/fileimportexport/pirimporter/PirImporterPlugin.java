/*
 * Registers PIR/NBRF file import with the host application by reporting the plugin's name,
 * description, version and supported API range, and by supplying one PirImporter that does the
 * actual reading.
 */
package com.nordedex.plugins.fileimportexport.pirimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class PirImporterPlugin extends NordedexGeneiousPlugin {
    private static final String FORMAT_NAME = "PIR/NBRF";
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
        return "2019.2.1";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.201921";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a fresh array holding one new PirImporter instance.
        return new DocumentFileImporter[] { new PirImporter() };
    }
}
