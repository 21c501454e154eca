/*
 * Registers PHYLIP support with the host application by supplying one importer and one exporter,
 * together with the plugin's name, description, version and the range of host API versions it
 * accepts. Each call to the importer or exporter getter builds a new instance.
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
        return "5.4.4";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.44";
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {new PhylipDocumentImporter()};
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] {new PhylipDocumentExporter()};
    }
}
