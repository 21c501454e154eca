/*
 * Registers VCF file support with the host plugin framework. It reports the plugin's name,
 * description, version and supported API range, and supplies one importer and one exporter.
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
        return "2026.1.3";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202613";
    }

    /**
     * The upper API bound is given as a bare major number, while the lower bound is a string.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{new VcfDocumentImporter()};
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[]{new VcfDocumentExporter()};
    }
}
