/*
 * Describes a plugin to its host through fixed name, description, version and supported API range,
 * and supplies one document importer and two document exporters. Nothing here keeps state; each
 * getter returns constants or new instances.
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
        return "2021.0.3";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        // The maximum is a bare major number, while the minimum is a full version string.
        return "4.202103";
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
