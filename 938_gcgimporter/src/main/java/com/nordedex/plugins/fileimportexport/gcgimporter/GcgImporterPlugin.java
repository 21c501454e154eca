/*
 * Registers a GCG importer with the Geneious plugin host by describing the plugin, giving its
 * version and API bounds, and supplying one importer instance.
 */
package com.nordedex.plugins.fileimportexport.gcgimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class GcgImporterPlugin extends NordedexGeneiousPlugin {

    public String getDescription() {
        return "Provides GCG import";
    }

    public String getName() {
        return "GCG importer";
    }

    public String getVersion() {
        return "5.4.2";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.42";
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new GcgImporter, so every caller gets its own importer in a
        // one-element array rather than a shared instance.
        return new DocumentFileImporter[] {
                new GcgImporter(),
        };
    }

}
