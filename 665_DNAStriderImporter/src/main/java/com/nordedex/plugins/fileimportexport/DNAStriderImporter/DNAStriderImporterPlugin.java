/*
 * Registers a plugin that supplies one document importer for a sequence file format, reporting its
 * name, description, version and the range of plugin API versions it accepts.
 */
package com.nordedex.plugins.fileimportexport.DNAStriderImporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class DNAStriderImporterPlugin extends NordedexGeneiousPlugin {
    /**
     * Both getName and getDescription build their text from this value, so changing it renames
     * both.
     */
    static String formatName = "DNA Strider";

    public String getName() {
        return formatName + " importer";
    }

    public String getDescription() {
        return "Provides " + formatName + " import";
    }

    public String getVersion() {
        return "11.0.5";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.1105";
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call creates a new importer instance inside a one-element array.
        return new DocumentFileImporter[]{new DNAStriderDocumentImporter()};
    }
}
