/*
 * Declares a plugin for the host application that offers Newick tree import and export, reporting
 * its name, description, version and supported API range through plain getters; nothing is cached
 * or shared between calls.
 */
package com.nordedex.plugins.fileimportexport.NewickImporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class NewickImporterExporterPlugin extends NordedexGeneiousPlugin{
    public String getName() {
        return "Newick importer/exporter";
    }

    public String getDescription() {
        return "Provides Newick importing and exporting facilities";
    }

    public String getVersion() {
        return "2019.2.1";
    }

    /**
     * The upper API bound is an int, while the lower bound below is a String.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.201921";
    }


    /**
     * Each call builds a fresh importer rather than reusing one.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {new NewickDocumentImporter()};
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        // Returns two exporter instances built with opposite boolean flags, so both settings of
        // the NewickExporter option are offered.
        return new DocumentFileExporter[] {
                new NewickExporter(true),
                new NewickExporter(false)
        };
    }
}
