/*
 * Supplies the host plugin framework with one GFF importer and one GFF exporter, along with the
 * display name, description, empty help text, plugin version and supported API range.
 */
package com.nordedex.plugins.gff;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

/**
 * GFF input/output plugin.
 *
 */
public class GFFImportExportPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "GFF import/export";
    }

    public String getDescription() {
        return "Adds support for importing/exporting Sanger GFF files";
    }

    /**
     * Help is the empty string, so no help text is supplied.
     */
    public String getHelp() {
        return "";
    }
    
    @Override
    public String getVersion() {
        return "2025.2.1";
    }

    public String getMinimumApiVersion() {
        return "4.202521";
    }
 
    /**
     * The upper API bound is an int, while the lower bound is a string.
     */
    public int getMaximumApiVersion() {
        return 4;
    }


    /**
     * Each call builds a new array holding a new importer instance.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {new GffDocumentImporter()};
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] {new GFFFileExporter()};
    }

}
