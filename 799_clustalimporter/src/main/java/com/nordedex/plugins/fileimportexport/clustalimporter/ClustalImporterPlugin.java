/*
 * Declares a plugin that contributes one Clustal document importer, plus its name, description,
 * version and accepted API version range.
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
        return "2027.0.1";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Unlike the integer maximum above, the minimum is a string that adds a sub-version after the
     * major number 4.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.202701";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new importer, so no importer state is shared between calls.
        return new DocumentFileImporter[] {
                new ClustalDocumentImporter()
        };
    }
}
