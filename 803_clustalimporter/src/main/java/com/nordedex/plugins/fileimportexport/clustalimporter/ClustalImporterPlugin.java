/*
 * Describes a plugin to its host by fixed name, description and version strings and an accepted
 * API version range, and supplies one Clustal document importer.
 */
package com.nordedex.plugins.fileimportexport.clustalimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class ClustalImporterPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "Clustal(W) importer";
    }

    @Override
    public String getDescription() {
        return "Provides Clustal(W) import";
    }

    @Override
    public String getVersion() {
        return "2026.1.3";
    }

    /**
     * The upper bound is an int and the lower bound a string, so the two limits use different
     * formats.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202613";
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new array holding a new ClustalDocumentImporter, so no importer
        // instance is shared between calls.
        return new DocumentFileImporter[]{
                new ClustalDocumentImporter()
        };
    }
}
