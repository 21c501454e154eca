package com.nordedex.plugins.fileimportexport.rsfimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

/**
 * Only the RSF file importer is contributed, and all other plugin capabilities keep their
 * inherited behaviour.
 */
public class RSFimporterPlugin extends NordedexGeneiousPlugin {
    /**
     * Name of the plugin
     *
     * @return Name of the plugin
     */
    @Override
    public String getName() {
        return "RSF importer";
    }

    /**
     * Description of the plugin
     *
     * @return Description of the plugin
     */
    @Override
    public String getDescription() {
        return "Provides RSF import";
    }

    /**
     * Gets the version of this plugin.
     *
     * @return The version of this plugin.
     */
    @Override
    public String getVersion() {
        return "2021.0.1";
    }

    /**
     * The maximum API version is a bare major number, while the minimum on line 50 also carries a
     * release suffix after the dot.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Gets the lowest release of the Geneious API that this plugin will run in.
     *
     * @return The minimum version of the API
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.202101";
    }

    /**
     * Gets the DocumentFileImporters provided by this plugin.
     *
     * @return Array of DocumentFileImporters
     */
    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // A new importer instance is created on every call, so each caller gets its own object.
        return new DocumentFileImporter[]{new RsfDocumentImporter()};
    }
}
