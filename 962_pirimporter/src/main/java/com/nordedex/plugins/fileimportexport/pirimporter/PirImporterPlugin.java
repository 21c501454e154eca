/*
 * Declares a Geneious plugin that provides PIR/NBRF file import, reporting its name, description,
 * version and supported API range, and supplying one PirImporter.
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
        return "2020.0.5";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202005";
    }

    /**
     * Each call builds a new PirImporter, so every caller gets its own importer instance rather
     * than a shared one.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{
                new PirImporter(),
        };
    }
}
