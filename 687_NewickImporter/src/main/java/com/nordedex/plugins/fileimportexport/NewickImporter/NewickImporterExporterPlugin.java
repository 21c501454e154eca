/*
 * Declares a plugin that names and describes itself, reports the API version range it supports and
 * supplies one Newick document importer and two Newick exporters, all through overridden getters
 * with no shared state.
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
        return "9.0.4";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.904";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call creates a new array and a new importer instance.
        return new DocumentFileImporter[] {
                new NewickDocumentImporter()
        };
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        // The two exporters differ only in the boolean passed to the constructor.
        return new DocumentFileExporter[] {
            new NewickExporter(true),
            new NewickExporter(false)
        };
    }
}
