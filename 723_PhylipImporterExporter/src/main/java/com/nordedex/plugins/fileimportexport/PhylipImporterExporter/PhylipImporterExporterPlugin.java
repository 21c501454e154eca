/*
 * Describes a plugin to the host application: a fixed name, description and version, the supported
 * API range, and one PHYLIP importer and one exporter, which the host obtains through the two
 * array-returning methods.
 */
package com.nordedex.plugins.fileimportexport.PhylipImporterExporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class PhylipImporterExporterPlugin extends NordedexGeneiousPlugin {

    public String getName(){
        return "PHYLIP importer/exporter";
    }

    public String getDescription(){
        return "Provides Phylip import/export";
    }

    public String getVersion(){
        return "2026.1.3";
    }

    /**
     * The maximum is a whole major number, while the minimum is given as a dotted string.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202613";
    }

    public DocumentFileImporter[] getDocumentFileImporters(){
        // Each call returns a new array holding a new importer instance.
        return new DocumentFileImporter[]{new PhylipDocumentImporter()};
    }

    public DocumentFileExporter[] getDocumentFileExporters(){
        return new DocumentFileExporter[]{new PhylipDocumentExporter()};
    }

}
