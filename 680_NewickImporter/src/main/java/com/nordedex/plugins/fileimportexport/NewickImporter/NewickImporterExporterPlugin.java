/*
 * Registers with the host plugin framework one Newick document importer and two Newick exporters,
 * and reports the plugin's name, description, version and supported API range.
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
        return "2026.0.2";
    }

    /**
     * Paired with the minimum below, this gives the supported API range: a maximum of 4 as an
     * integer and a minimum of 4.202602 as a string.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202602";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{
                new NewickDocumentImporter(),
        };
    }
    /**
     * Both exporters come from the same class and differ only in the boolean passed to the
     * constructor.
     */
    @Override
    public DocumentFileExporter[] getDocumentFileExporters(){
        return new DocumentFileExporter[]{
                new NewickExporter(true),
                new NewickExporter(false)
        };
    }

}
