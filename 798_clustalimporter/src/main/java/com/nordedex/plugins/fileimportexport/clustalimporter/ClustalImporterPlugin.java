/*
 * Describes a plugin by name, description and version, states the API version range it accepts,
 * and hands the host one Clustal document importer.
 */
package com.nordedex.plugins.fileimportexport.clustalimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class ClustalImporterPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Clustal(W) importer";
    }

    public String getDescription() {
        return "Provides Clustal(W) import";
    }

    public String getVersion() {
        return "5.4.4";
    }


    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.44";
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new importer instance rather than reusing a shared one.
        return new DocumentFileImporter[]{new ClustalDocumentImporter()};
    }
}
