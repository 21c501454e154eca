package com.nordedex.plugins.fileimportexport.clustalimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

/**
 * Plugin providing import of Clustal(W) alignment files.
 */
public class ClustalImporterPlugin extends NordedexGeneiousPlugin {

    /**
     * @return the name of this plugin
     */
    public String getName() {
        return "Clustal(W) importer";
    }

    /**
     * @return a short description of this plugin
     */
    public String getDescription() {
        return "Provides Clustal(W) import";
    }

    /**
     * @return the version number of this plugin
     */
    public String getVersion() {
        // Plugin version string, independent of the API version range below.
        return "11.1.2";
    }

    /**
     * @return the maximum API version with which this plugin is compatible
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * @return the minimum API version required for this plugin
     */
    public String getMinimumApiVersion() {
        // The minimum is given as a dotted string while the maximum is an int; both must agree on
        // major version 4.
        return "4.1112";
    }

    /**
     * @return the {@link com.nordedex.geneious.publicapi.plugin.DocumentFileImporter}s provided by this plugin
     */
    public @SuppressWarnings({"ReturnOfCollectionOrArrayField"})
    DocumentFileImporter[] getDocumentFileImporters() {
        // A new importer instance is built on every call, so callers never share one array or
        // importer between calls.
        return new DocumentFileImporter[] {new ClustalDocumentImporter()};
    }
}
