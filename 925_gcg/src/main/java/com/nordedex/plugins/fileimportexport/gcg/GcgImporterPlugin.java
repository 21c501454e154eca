/*
 * Declares a plugin for the host application that supplies one GCG file importer, along with its
 * name, description, version and the range of plugin API versions it accepts.
 */
package com.nordedex.plugins.fileimportexport.gcg;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class GcgImporterPlugin extends NordedexGeneiousPlugin {

    private static final String FORMAT_NAME = "GCG";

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
        return "2026.1.1";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202611";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new array holding a new GcgImporter, so callers never share the array
        // or the importer instance.
        return new DocumentFileImporter[] {
                new GcgImporter()
        };  
    }
}
