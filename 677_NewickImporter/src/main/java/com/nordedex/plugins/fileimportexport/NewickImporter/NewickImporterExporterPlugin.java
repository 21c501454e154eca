/*
 * Registers Newick tree support with the host plugin framework, giving its name, version and
 * supported API range, plus one importer and two exporters.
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
        return "2025.2.1";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The maximum API version is an int, while the minimum is given as a string.
     */
    public String getMinimumApiVersion() {
        return "4.202521";
    }


    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{new NewickDocumentImporter()};
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        // Two exporter instances, one built with true and one with false, are returned; each call
        // creates new objects.
        return new DocumentFileExporter[]{new NewickExporter(true), new NewickExporter(false)};
    }
}
