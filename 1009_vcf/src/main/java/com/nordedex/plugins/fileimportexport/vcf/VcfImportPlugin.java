/*
 * Registers VCF file support with the host plugin framework by reporting fixed name, description
 * and version limits, and supplying one importer and one exporter.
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
        // Returns empty text, so no help is offered.
        return "";
    }

    @Override
    public String getVersion() {
        return "2025.1.3";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202513";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Each call builds a new importer, so callers never share an instance.
     */
    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] { new VcfDocumentImporter() };
    }

    /**
     * Each call likewise builds a new exporter.
     */
    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] { new VcfDocumentExporter() };
    }
}
