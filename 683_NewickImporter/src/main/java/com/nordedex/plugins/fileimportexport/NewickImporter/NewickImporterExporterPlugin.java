/*
 * Describes a plugin to the host by name, description and version, the API range it accepts, and
 * the Newick-format file importer and exporters it contributes.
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
        return "11.1.2";
    }

    @Override
    public int getMaximumApiVersion() {
        // The upper API bound is a whole number, while the lower bound below is a string.
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.1112";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new array holding a new importer instance.
        return new DocumentFileImporter[] {
               new NewickDocumentImporter()
           };
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        // Two exporters are offered, one built with the constructor flag true and one with it
        // false.
        return new DocumentFileExporter[] {
                new NewickExporter(true),
                new NewickExporter(false)
        };
    }
}
