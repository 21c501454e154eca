/*
 * Describes the plugin to the host through its name, description, help text and API version
 * bounds, and supplies one document file importer, newly created on each request.
 */
package com.nordedex.plugins.fileimportexport.artemisimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class ArtemisImporterPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Artemis importer";
    }

    public String getDescription() {
        return "Imports files produced by Artemis";
    }

    public String getHelp() {
        return "Imports files produced by Artemis";
    }

    public String getVersion() {
        return "2026.1.2";
    }

    public String getMinimumApiVersion() {
        return "4.202612";
    }

    /**
     * The upper bound is a bare major version number, whereas the minimum above is a full dotted
     * version string.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // This single importer is the plugin's only file importer.
        return new DocumentFileImporter[]{new ArtemisAggregateImporter()};
    }


}
