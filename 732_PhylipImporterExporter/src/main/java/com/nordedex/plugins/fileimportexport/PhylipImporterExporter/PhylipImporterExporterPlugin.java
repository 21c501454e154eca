/*
 * Registers a plugin that supplies one PHYLIP document importer and one exporter, along with its
 * display name, description, version and the range of API versions it accepts.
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


    /**
     * @return the version of this plugin
     */
    public String getVersion() {
        return "2021.0.3";
    }

    /**
     * Caps the accepted API version at the integer 4, while the lower bound below is returned as a
     * string.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202103";
    }

    /**
     * Each call builds a new importer instance.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{new PhylipDocumentImporter()};
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[]{new PhylipDocumentExporter()};
    }
}
