/*
 * Declares the plugin's name, description, version and supported host API range, and supplies a
 * single Newick importer and two Newick exporters.
 */
package com.nordedex.plugins.fileimportexport.NewickImporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class NewickImporterExporterPlugin extends NordedexGeneiousPlugin
{
    public String getName() {
        return "Newick importer/exporter";
    }

    public String getDescription() {
        return "Provides Newick importing and exporting facilities";
    }

    public String getVersion() {
        return "2020.0.4";
    }

    /**
     * The upper bound is only the major version number, while the lower bound is a string that
     * also pins a minor release.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202004";
    }

    /**
     * A new importer is built on every call rather than cached.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {new NewickDocumentImporter()};
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        // The two exporters differ only in the boolean passed to their constructor.
        return new DocumentFileExporter[] {new NewickExporter(true), new NewickExporter(false)};
    }
}
