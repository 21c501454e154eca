/*
 * Plugs a PIR/NBRF sequence importer into the host plugin framework, reporting its name,
 * description, version and supported API range, and supplying one PirImporter.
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
        return "2025.2.2";
    }

    public int getMaximumApiVersion() {
        return 4;
    }
    
    public String getMinimumApiVersion() {
        return "4.202522";
    }

    /**
     * Each call builds a new one-element array holding a fresh PirImporter instance.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{new PirImporter()};
    }
}
