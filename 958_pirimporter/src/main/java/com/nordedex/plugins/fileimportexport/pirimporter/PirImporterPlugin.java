/*
 * Registers a plugin that reports fixed name, description, version and API-range values, and
 * offers one importer for PIR/NBRF files.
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
        return "11.1.5";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.1115";
    }

    /**
     * Builds a new one-element array with a new importer on each call, so each request gets its
     * own instance.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{
                new PirImporter()
        };
    }
}
