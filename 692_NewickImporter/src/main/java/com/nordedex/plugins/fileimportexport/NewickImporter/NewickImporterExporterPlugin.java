/*
 * Registers Newick file support with the host plugin framework by returning fixed metadata, one
 * importer and two exporters, all built fresh on each call.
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
        return "2026.1.1";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        // Paired with getMaximumApiVersion, which returns an int, this lower bound is given as a
        // dotted string instead.
        return "4.202611";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {new NewickDocumentImporter()};
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        // Both exporters are the same class and differ only in the boolean passed to the
        // constructor; each call builds a new array and new instances.
        return new DocumentFileExporter[] {new NewickExporter(true), new NewickExporter(false)};
    }
}
