/*
 * Registers a plugin with the host framework that gives its name, description, version and
 * supported API range, and offers one GcgImporter as its only file importer.
 */
package com.nordedex.plugins.fileimportexport.gcg;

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
        return "11.1.2";
    }

    private static final String FORMAT_NAME = "GCG";


    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.1112";
    }

    /**
     * Each call builds a new array holding a fresh GcgImporter, so no importer instance is reused
     * between calls.
     */
    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{new GcgImporter()};
    }

}
