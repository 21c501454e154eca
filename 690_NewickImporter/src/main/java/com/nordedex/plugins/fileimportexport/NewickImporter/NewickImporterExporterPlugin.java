/*
 * Describes a plugin through fixed name, description and version strings, and supplies one Newick
 * document importer and two Newick exporters as fresh instances on each call.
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
        return "9.1.2";
    }

    /**
     * The maximum API version is returned as an int, while the minimum is returned as a String.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.912";
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{
                new NewickDocumentImporter()
        };
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        // The two exporters differ only in the boolean passed to the constructor.
        return new DocumentFileExporter[]{
            new NewickExporter(true),
            new NewickExporter(false),
        };
    }
}
