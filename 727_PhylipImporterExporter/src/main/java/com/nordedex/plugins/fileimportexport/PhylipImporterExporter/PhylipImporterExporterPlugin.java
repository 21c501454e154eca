/*
 * Describes a plugin to its host: a fixed name, description and version, the API range it
 * supports, and one PHYLIP importer and one exporter. Each getter returns constants or new objects
 * and keeps no state, so the host may call them in any order.
 */
package com.nordedex.plugins.fileimportexport.PhylipImporterExporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class PhylipImporterExporterPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "PHYLIP importer/exporter";
    }

    @Override
    public String getDescription() {
        return "Provides Phylip import/export";
    }

    @Override
    public String getVersion() {
        return "2026.1.2";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The lower API bound is given as a string, while the upper bound above is an int.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.202612";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new one-element array holding a fresh importer; the exporter getter
        // below works the same way.
        return new DocumentFileImporter[] {new PhylipDocumentImporter()};
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] {new PhylipDocumentExporter()};
    }
}
