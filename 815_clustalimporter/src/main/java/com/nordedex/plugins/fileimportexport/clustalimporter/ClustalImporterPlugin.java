/*
 * Registers a Clustal(W) import plugin that reports fixed name, description and version text,
 * declares the supported API version range, and supplies its one importer to the host.
 */
package com.nordedex.plugins.fileimportexport.clustalimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class ClustalImporterPlugin extends NordedexGeneiousPlugin {
    /**
     * {@inheritDoc}
     */
    public String getName() {
        return "Clustal(W) importer";
    }

    /**
     * {@inheritDoc}
     */
    public String getDescription() {
        return "Provides Clustal(W) import";
    }

    /**
     * {@inheritDoc}
     */
    public String getVersion() {
        return "2026.1.4";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        // The minimum is a dotted string, unlike the integer maximum above.
        return "4.202614";
    }

    /**
     * {@inheritDoc}
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a fresh one-element array with a new importer.
        return new DocumentFileImporter[]{
                new ClustalDocumentImporter()
        };
    }
}
