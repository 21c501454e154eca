/*
 * Registers with the host a plugin that offers one Newick document importer and two Newick
 * exporters, and reports its name, description, version and the range of host API versions it
 * accepts.
 */
package com.nordedex.plugins.fileimportexport.NewickImporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class NewickImporterExporterPlugin extends NordedexGeneiousPlugin {
    @Override
    public String getName() {
        return "Newick importer/exporter";
    }

    @Override
    public String getDescription() {
        return "Provides Newick importing and exporting facilities";
    }

    @Override
    public String getVersion() {
        return "2026.1.3";
    }

    @Override
    public int getMaximumApiVersion() {
        // Upper bound of accepted host API versions; the lower bound comes from
        // getMinimumApiVersion below.
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202613";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{new NewickDocumentImporter()};
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        // Two exporters are listed, the same class built once with true and once with false.
        return new DocumentFileExporter[]{new NewickExporter(true), new NewickExporter(false)};
    }
}
