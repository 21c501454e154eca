/*
 * Registers one GCG file importer with the host plugin framework, along with fixed name,
 * description, version and supported API range values.
 */
package com.nordedex.plugins.fileimportexport.gcgimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class GcgImporterPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getDescription() {
        return "Provides GCG import";
    }

    @Override
    public String getName() {
        return "GCG importer";
    }

    @Override
    public String getVersion() {
        return "5.5.7";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The minimum API version is returned as a dotted string, while the maximum above is a bare
     * integer.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.57";
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        // Builds a new array and importer instance on every call.
        return new DocumentFileImporter[] { new GcgImporter() };
    }

}
