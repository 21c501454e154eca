/*
 * Registers a plugin that supplies one PHYLIP importer and one exporter, together with the name,
 * description, version and API version bounds it reports.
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
        return "2027.0.0";
    }


    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The lowest accepted API version is returned as a dotted string, while the upper bound above
     * is a plain integer.
     */
    @Override
    public String getMinimumApiVersion(){
        return "4.202700";
    }


    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new importer inside a one-element array.
        return new DocumentFileImporter[]{new PhylipDocumentImporter()};
    }


    public DocumentFileExporter[] getDocumentFileExporters() {
        // Each call likewise returns a new exporter.
        return new DocumentFileExporter[]{new PhylipDocumentExporter()};
    }
}
