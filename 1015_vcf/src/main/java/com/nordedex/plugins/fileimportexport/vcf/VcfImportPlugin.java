/*
 * Registers a plugin with the host application that supplies one VCF importer and one exporter,
 * plus its name, description, version and declared API version bounds; the host reads these
 * through the overridden getters.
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
        return "11.1.5";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.1115";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new array holding a new importer, so no instance is shared between
        // calls; the exporter getter below works the same way.
        return new DocumentFileImporter[] {
                new VcfDocumentImporter()
        };
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] {
                new VcfDocumentExporter()
        };
    }
}
