/*
 * Registers a plugin that gives the host Geneious plugin framework its name, description and
 * version data and one EMBL document file importer.
 */
package com.nordedex.plugins.fileimportexport.emblimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class EmblImporterPlugin extends NordedexGeneiousPlugin {

    private static final String FORMAT_NAME = "EMBL";

    @Override
    public String getDescription() {
        return "Provides EMBL import";
    }

    @Override
    public String getName() {
        return "EMBL importer";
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
        // Each call builds a fresh importer, so callers never share an instance; the array always
        // holds exactly one entry.
        return new DocumentFileImporter[]{
                new EmblImporter()
        };
    }
}
