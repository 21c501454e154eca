/*
 * Describes a Geneious plugin to the host through fixed metadata strings and adds VCF support by
 * returning one importer and one exporter, each created anew on every call.
 */
package com.nordedex.plugins.fileimportexport.vcf;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

/**
 * Plugin and plugin card for importing VCF documents.
 */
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
        return "2021.0.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202101";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new array holding a single VcfDocumentImporter, so separate callers
        // never share the array.
        return new DocumentFileImporter[] {
                new VcfDocumentImporter()
        };
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        // Besides importing, the plugin also offers VCF export through one new
        // VcfDocumentExporter.
        return new DocumentFileExporter[] {
                new VcfDocumentExporter()
        };
    }
}
