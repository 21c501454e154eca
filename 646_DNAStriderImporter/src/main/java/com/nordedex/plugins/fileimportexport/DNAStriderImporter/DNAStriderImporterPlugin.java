/*
 * Registers the DNA Strider importer with the host plugin framework. Its name and description are
 * built from the shared format name.
 */
package com.nordedex.plugins.fileimportexport.DNAStriderImporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class DNAStriderImporterPlugin extends NordedexGeneiousPlugin {

    public static String formatName = "DNA Strider";

    public String getName() {
        return formatName + " importer";
    }

    public String getDescription() {
        return "Provides " + formatName + " import";
    }

    public String getVersion() {
        return "3.0.6";
    }

    public int getMaximumApiVersion() {
        return 3;
    }

    public String getMinimumApiVersion() {
        return "3.2";
    }

    /**
     * Each call returns a new importer instance in a one-element array.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {new DNAStriderDocumentImporter()};
    }
}
