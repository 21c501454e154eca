/*
 * Registers a Geneious plugin that offers one PIR/NBRF file importer and builds its name and
 * description from a shared format label.
 */
package com.nordedex.plugins.fileimportexport.pirimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class PirImporterPlugin extends NordedexGeneiousPlugin {

    /**
     * Shared by getName and getDescription so that both texts name the same format.
     */
    private static final String FORMAT_NAME = "PIR/NBRF";

    public String getDescription() {
        return "Provides " + FORMAT_NAME + " import";
    }

    public String getName() {
        return FORMAT_NAME + " importer";
    }

    public String getVersion() {
        return "2026.0.1";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202601";
    }

    /**
     * Creates a fresh PirImporter on each call.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{new PirImporter()};
    }
}
