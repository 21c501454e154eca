/*
 * Registers a plugin that offers PIR/NBRF import by supplying a single PirImporter, along with the
 * name, description, version and supported API range that the host reads.
 */
package com.nordedex.plugins.fileimportexport.pirimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class  PirImporterPlugin extends NordedexGeneiousPlugin {

    /**
     * Used by getName, so the display name becomes "PIR/NBRF importer".
     */
    private static final String FORMAT_NAME = "PIR/NBRF";

    @Override
    public String getDescription() {
        return "Provides PIR/NBRF import";
    }

    @Override
    public String getName() {
        return FORMAT_NAME +" importer";
    }

    @Override
    public String getVersion() {
        return "2027.0.2";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202702";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new array holding one new importer.
        return new DocumentFileImporter[] {new PirImporter()};
    }
}
