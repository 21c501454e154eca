/*
 * Registers one GFF importer and one GFF exporter with the host plugin framework, and reports the
 * plugin's name, description, empty help text and the range of API versions it accepts.
 */
package com.nordedex.plugins.gff;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class GFFImportExportPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "GFF import/export";
    }

    public String getDescription() {
        return "Adds support for importing/exporting Sanger GFF files";
    }

    public String getHelp() {
        return "";
    }

    public String getVersion() {
        return "2026.1.1";
    }

    public String getMinimumApiVersion() {
        return "4.202611";
    }

    /**
     * The upper bound is a bare major version number, while the lower bound above is a full
     * version string.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new importer instance.
        return new DocumentFileImporter[]{new GffDocumentImporter()};
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[]{new GFFFileExporter()};
    }


}
