/*
 * Registers PHYLIP support with the host plugin framework, giving it a name, description, version
 * and API range, and handing it one importer and one exporter through the two array-returning
 * methods.
 */
package com.nordedex.plugins.fileimportexport.PhylipImporterExporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class PhylipImporterExporterPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "PHYLIP importer/exporter";
    }

    public String getDescription() {
        return "Provides Phylip import/export";
    }

    public String getVersion() {
        return "2026.1.4";
    }

    /**
     * The maximum is an int while the minimum is a string; together they declare the API range.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202614";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a fresh single-entry array and importer.
        return new DocumentFileImporter[] {
                new PhylipDocumentImporter()
        };
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] {
                new PhylipDocumentExporter()
        };
    }
}
