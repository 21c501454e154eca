/*
 * Registers a plugin that gives the host one VCF importer and one VCF exporter, plus the name,
 * description and API version range the host reads.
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
        // An empty string means no help text is offered.
        return "";
    }

    @Override
    public String getVersion() {
        return "2025.2.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202522";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum is a bare major number, while the minimum is a full version string.
        return 4;
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a fresh importer in a one-element array.
        return new DocumentFileImporter[] { new VcfDocumentImporter() };
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        // Each call builds a fresh exporter in a one-element array.
        return new DocumentFileExporter[] { new VcfDocumentExporter() };
    }
}
