/*
 * Registers one Newick importer and two Newick exporters with the host plugin framework, and
 * reports the plugin's name, description, version and supported API version range.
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
        return "2027.0.1";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum API version is an integer major version, while the minimum is a string.
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202701";
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new array with a fresh importer instance.
        return new DocumentFileImporter[] {new NewickDocumentImporter()};
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        // The two exporters differ only in the boolean passed to their constructor.
        return new DocumentFileExporter[] {
                new NewickExporter(true),
                new NewickExporter(false)
        };
    }
}
