package com.nordedex.plugins.fileimportexport.PhylipImporterExporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class PhylipImporterExporterPlugin extends NordedexGeneiousPlugin{
    /**
     * Get the name of this plugin.
     *
     * @return The name of the plugin.
     */
    @Override
    public String getName() {
        return "PHYLIP importer/exporter";
    }

    /**
     * Get a short description of this plugin.
     *
     * @return The description of the plugin.
     */
    @Override
    public String getDescription() {
        return "Provides Phylip import/export";
    }

    /**
     * Get the version of this plugin.
     *
     * @return The version of this plugin for example "1.1"
     */
    @Override
    public String getVersion() {
        return "2026.1.1";
    }

     public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202611";
    }

    /**
     * The minimum is a string but the maximum an int, so the two API bounds are compared in
     * different forms.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new importer rather than sharing one instance.
        return new DocumentFileImporter[]{new PhylipDocumentImporter()};
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        // A new exporter is built per call, like the importer above.
        return new DocumentFileExporter[]{new PhylipDocumentExporter()};
    }
}
