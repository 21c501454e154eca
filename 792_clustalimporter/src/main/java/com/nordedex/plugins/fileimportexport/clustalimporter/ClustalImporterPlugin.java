/*
 * Registers a plugin that offers one Clustal document importer, along with its name, description,
 * version and supported API range.
 */
package com.nordedex.plugins.fileimportexport.clustalimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class ClustalImporterPlugin extends NordedexGeneiousPlugin{
    public String getName(){
        return "Clustal(W) importer";
    }
    public String getDescription(){
        return "Provides Clustal(W) import";
    }
    public String getVersion() { return "5.6.2"; }
    public int getMaximumApiVersion() {
        return 4;
    }
    public String getMinimumApiVersion() { return "4.62"; }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new ClustalDocumentImporter in a one-element array, so separate calls
        // do not hand out the same importer instance.
        return new DocumentFileImporter[]{new ClustalDocumentImporter()};
    }
}
