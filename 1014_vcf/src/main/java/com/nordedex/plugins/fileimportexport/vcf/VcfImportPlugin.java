/*
 * Registers VCF support with the host plugin framework by supplying fixed name, description and
 * version metadata, and handing back one importer and one exporter, each newly built on every
 * call.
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
        // Help text is an empty string rather than null.
        return "";
    }

    @Override
    public String getVersion() {
        return "2026.1.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202611";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum is a bare major number, while the minimum is a dotted string.
        return 4;
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new importer, so separate calls never share an instance.
        return new DocumentFileImporter[]{new VcfDocumentImporter()};
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[]{new VcfDocumentExporter()};
    }
}
