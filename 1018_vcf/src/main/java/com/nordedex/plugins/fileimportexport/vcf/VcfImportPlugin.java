/*
 * Registers VCF support with the host application as a plugin: it reports fixed name, description,
 * version and API range values, and supplies one VCF importer and one VCF exporter for the host to
 * use when reading and writing files.
 */
package com.nordedex.plugins.fileimportexport.vcf;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public  class VcfImportPlugin extends NordedexGeneiousPlugin {
    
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
        // No help text is offered; the empty string is returned.
        return "";
    }

    @Override
    public String getVersion() {
        return "9.1.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.912";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a fresh importer inside a one-element array.
        return new DocumentFileImporter[] { new VcfDocumentImporter() };
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        // Likewise returns a new exporter instance on every call.
        return new DocumentFileExporter[] { new VcfDocumentExporter() };
    }

}
