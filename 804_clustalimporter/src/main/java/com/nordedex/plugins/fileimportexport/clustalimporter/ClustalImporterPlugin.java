/*
 * Registers a plugin that offers a single Clustal document file importer, together with fixed
 * name, description, version and supported API range details.
 */
package com.nordedex.plugins.fileimportexport.clustalimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

/**
 * Provides functionality for importing Clustal files to Geneious.
 */
public class ClustalImporterPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "Clustal(W) importer";
    }

    @Override
    public String getDescription() {
        return "Provides Clustal(W) import";
    }

    @Override
    public String getVersion() {
        return "5.5.4";
    }

    @Override
    public int getMaximumApiVersion() {
        // The upper API bound is a bare major number, unlike the dotted minimum string below.
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.54";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {


        // Each call builds a new importer instance, and the array always holds exactly one
        // element.
        return new DocumentFileImporter[]{new ClustalDocumentImporter()};
    }

}
