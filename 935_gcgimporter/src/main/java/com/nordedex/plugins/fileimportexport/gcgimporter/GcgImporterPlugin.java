/*
 * Registers the GCG import plugin with the host, giving its name, description, version and
 * supported API range, and supplies a GcgImporter.
 */
package com.nordedex.plugins.fileimportexport.gcgimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class GcgImporterPlugin extends NordedexGeneiousPlugin {

    private static final String FILE_TYPE_NAME = "GCG";
    public String getDescription() {
        return "Provides GCG import";
    }

    public String getName() {
        return "GCG importer";
    }

    public String getVersion() {
        return "5.6.2";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.62";
    }

    /**
     * A new importer instance is built on every call.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {new GcgImporter()};
    }

}
