/*
 * Registers a host plugin whose sole contribution is a single GCG file importer, alongside fixed
 * name, description, version and API-version values.
 */
package com.nordedex.plugins.fileimportexport.gcg;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class GcgImporterPlugin extends NordedexGeneiousPlugin {

    private final static String FORMAT_NAME = "GCG";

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
        return "2019.2.1";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum API version is an int here, while the minimum below is a string.
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.201921";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Builds a fresh GcgImporter on every call rather than reusing one instance.
        return new DocumentFileImporter[]{new GcgImporter()};
    }
}
