/*
 * Registers PHYLIP file support with the host application. It reports the plugin's name,
 * description, version and accepted API range, and hands the host one PHYLIP importer and one
 * PHYLIP exporter.
 */
package com.nordedex.plugins.fileimportexport.PhylipImporterExporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class PhylipImporterExporterPlugin extends NordedexGeneiousPlugin {
    @Override
    public String getName() {
        return "PHYLIP importer/exporter";
    }

    @Override
    public String getDescription() {
        return "Provides Phylip import/export";
    }

    @Override
    public String getVersion() {
        return "2025.1.3";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum API version is given as a plain integer, while the minimum below is a
        // string.
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202513";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // A new importer is built on each call, so repeated calls never return the same instance.
        return new DocumentFileImporter[] { new PhylipDocumentImporter()};
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        // Like the importer list, each call builds a fresh exporter in a one-element array.
        return new DocumentFileExporter[] { new PhylipDocumentExporter() };
    }
}
