/*
 * Registers Newick support with the host plugin framework by reporting its name, description,
 * version and supported API range, and by handing over one importer and two exporters when asked.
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
        return "11.1.5";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The lower API bound is given as a string, while the upper bound above is an integer.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.1115";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{new NewickDocumentImporter()};
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        // Two exporters, built with the flag set true and false, are both offered, and each call
        // creates new instances.
        return new DocumentFileExporter[]{new NewickExporter(true), new NewickExporter(false)};
    }
}
