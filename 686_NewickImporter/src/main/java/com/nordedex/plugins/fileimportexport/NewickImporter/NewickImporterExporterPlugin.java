/*
 * Registers Newick support with the host plugin framework by exposing one importer and two
 * exporters, along with the plugin's name, description, version and the range of API versions it
 * accepts.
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
        return "2026.1.5";
    }

    /**
     * The maximum API version is returned as an int, while the minimum is returned as a String.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202615";
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{new NewickDocumentImporter()};
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        // Two exporters are offered that differ only in the boolean given to the NewickExporter
        // constructor, and each call creates new instances.
        return new DocumentFileExporter[]{new NewickExporter(true), new NewickExporter(false)};
    }

}
