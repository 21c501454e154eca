/*
 * Registers a plugin that supplies one PHYLIP document importer and one exporter, plus its name,
 * description, version and supported API range.
 */
package com.nordedex.plugins.fileimportexport.PhylipImporterExporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

/**
 * Plugin for importing and exporting Phylip files
 */
public class PhylipImporterExporterPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "PHYLIP importer/exporter";
    }

    public String getDescription() {
        return "Provides Phylip import/export";
    }

    public String getVersion() {
        return "5.5.4";
    }

    /**
     * The upper API bound is a whole major version, while the lower bound below is a dotted
     * version string.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.54";
    }

    /**
     * Each call builds a new array holding a fresh importer instance.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{
                new PhylipDocumentImporter()
        };
    }

    /**
     * Each call likewise returns a new exporter instance.
     */
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[]{
                new PhylipDocumentExporter()
        };
    }
}
