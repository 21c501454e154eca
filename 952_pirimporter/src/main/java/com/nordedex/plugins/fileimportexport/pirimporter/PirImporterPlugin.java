/*
 * Registers a plugin that offers one PIR/NBRF document importer, along with its name, description,
 * version and supported API range.
 */
package com.nordedex.plugins.fileimportexport.pirimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class PirImporterPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "PIR/NBRF importer";
    }

    public String getDescription() {
        return "Provides PIR/NBRF import";
    }

    public String getVersion() {
        return "5.5.7";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.57";
    }

    /**
     * Builds a fresh one-element array on each call, so the PirImporter it holds is a new instance
     * every time.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{
                new PirImporter()
        };
    }
}
