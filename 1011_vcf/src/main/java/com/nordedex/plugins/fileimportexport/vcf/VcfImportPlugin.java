/*
 * Registers VCF support with the host plugin framework: it reports a fixed name, description,
 * version and API bounds, and gives the host one VCF importer and one VCF exporter.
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
        return "";
    }

    @Override
    public String getVersion() {
        return "2026.0.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202602";
    }

    /**
     * The maximum bound is a plain int, while the minimum above is a string.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new importer in a one-element array, and the exporter below does the
        // same.
        return new DocumentFileImporter[]{new VcfDocumentImporter()};
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[]{new VcfDocumentExporter()};
    }
}
