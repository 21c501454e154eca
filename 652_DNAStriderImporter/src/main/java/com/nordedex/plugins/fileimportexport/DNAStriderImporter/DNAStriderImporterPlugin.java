/*
 * Registers a plugin that supplies one importer, a DNAStriderDocumentImporter, and reports its
 * name, description and supported API version range to the host application.
 */
package com.nordedex.plugins.fileimportexport.DNAStriderImporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

/**
 * Provides the DNA Strider document importer.
 */
public class DNAStriderImporterPlugin extends NordedexGeneiousPlugin {

    /**
     * Shared by getName and getDescription, so changing it renames both strings, e.g. "DNA Strider
     * importer" and "Provides DNA Strider import".
     */
    static String formatName = "DNA Strider";

    public String getName() {
        return formatName + " importer";
    }

    public String getDescription() {
        return "Provides " + formatName + " import";
    }

    public String getVersion() {
        return "2019.2.1";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.201921";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // A new importer instance is built on each call.
        return new DocumentFileImporter[]{
                new DNAStriderDocumentImporter()
        };
    }

}
