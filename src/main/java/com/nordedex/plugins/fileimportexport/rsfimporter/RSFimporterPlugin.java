package com.nordedex.plugins.fileimportexport.rsfimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

/**
 * Registers the RSF document importer.
 */
public class RSFimporterPlugin extends NordedexGeneiousPlugin {

    /**
     * Returns the plugin name.
     *
     * @return the plugin name
     */
    @Override
    public String getName() {
        return "RSF importer";
    }

    /**
     * Returns a short plugin description.
     *
     * @return the plugin description
     */
    @Override
    public String getDescription() {
        return "Provides RSF import";
    }

    /**
     * Returns the plugin version string.
     *
     * @return the version string
     */
    @Override
    public String getVersion() {
        return "2027.0.1";
    }

    /**
     * Returns the maximum supported Geneious API version.
     *
     * @return the maximum API version
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Returns the minimum supported Geneious API version.
     *
     * @return the minimum API version
     */
    @Override
    public String getMinimumApiVersion() {
        // The minimum is a string, while the maximum below is an int. Its leading 4 matches that
        // maximum, so change the two together to keep them consistent.
        return "4.202701";
    }

    /**
     * Returns the document importers contributed by this plugin.
     *
     * @return an array containing the RSF document importer
     */
    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new array and a new importer, so two calls never return the same
        // importer instance. The importer is constructed here, so its constructor must not fail.
        return new DocumentFileImporter[] { new RsfDocumentImporter() };
    }
}
