/*
 * Describes the VCF plugin to the host (its name, description, version strings and supported API
 * range) and supplies one VCF importer and one VCF exporter.
 */
package com.nordedex.plugins.fileimportexport.vcf;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class VcfImportPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "VCF Import";
    }

    @Override
    public String getDescription() {
        return "Adds support for importing VCF files";
    }

    @Override
    public String getHelp() {
        // Help is an empty string rather than null.
        return "";
    }

    @Override
    public String getVersion() {
        return "2026.1.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202612";
    }

    @Override
    public int getMaximumApiVersion() {
        // The upper bound is a whole number, while the lower bound is a dotted string.
        return 4;
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new array and a new importer, so no instance is shared between
        // callers.
        return new DocumentFileImporter[]{new VcfDocumentImporter()};
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[]{new VcfDocumentExporter()};
    }
}
