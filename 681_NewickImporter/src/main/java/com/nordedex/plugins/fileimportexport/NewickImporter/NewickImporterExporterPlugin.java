/*
 * Registers a plugin that gives the host its name, description, version and accepted API version
 * range, plus one Newick document importer and two Newick exporters.
 */
package com.nordedex.plugins.fileimportexport.NewickImporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class NewickImporterExporterPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Newick importer/exporter";
    }

    public String getDescription() {
        return "Provides Newick importing and exporting facilities";
    }

    public String getVersion() {
        return "2026.0.1";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The lower API bound is a string, while the upper bound above is a plain int.
     */
    public String getMinimumApiVersion() {
        return "4.202601";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{new NewickDocumentImporter()};
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        // The two exporters differ only in the boolean passed to their constructor.
        return new DocumentFileExporter[]{new NewickExporter(true), new NewickExporter(false)};
    }
}
