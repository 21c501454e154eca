/*
 * Registers a Geneious plugin whose only file importer is EmblImporter, and tells the host its
 * name, description, version and the API range it runs under (minimum 4.6, maximum major version
 * 4).
 */
package com.nordedex.plugins.fileimportexport.emblimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class EmblImporterPlugin extends NordedexGeneiousPlugin {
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
        return "4.6.5";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.6";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {
                new EmblImporter()
        };
    }
}
