/*
 * Describes this plugin to the host and registers one VCF importer and one VCF exporter, which the
 * host gets by calling the two factory methods.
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
        return "2027.0.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202702";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new array holding a new importer instance, so separate callers never
        // share one handler object.
        return new DocumentFileImporter[]{new VcfDocumentImporter()};
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        // An exporter is registered here too, though the name and description mention only import.
        return new DocumentFileExporter[]{new VcfDocumentExporter()};
    }
}
