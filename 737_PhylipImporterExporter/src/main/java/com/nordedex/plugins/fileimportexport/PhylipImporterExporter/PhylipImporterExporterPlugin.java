/*
 * Describes a plugin that gives the host one PHYLIP document importer and one exporter, plus its
 * name, description, version and the API version range it accepts.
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
        return "2019.2.1";
    }

    /**
     * The maximum is a whole number, while the minimum below is a string.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.201921";
    }

    /**
     * Each call builds a fresh importer inside a one-element array.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{new PhylipDocumentImporter()};
    }

    /**
     * Each call builds a fresh exporter the same way.
     */
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[]{new PhylipDocumentExporter()};
    }

}
