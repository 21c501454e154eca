/*
 * Registers a plugin that offers one DNA Strider document importer to the host, with its name and
 * description both built from a single format label.
 */
package com.nordedex.plugins.fileimportexport.DNAStriderImporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class DNAStriderImporterPlugin extends NordedexGeneiousPlugin {

    /**
     * Both getName and getDescription build on this label, so changing it renames both together.
     */
    static String formatName = "DNA Strider";

    @Override
    public String getName() {
        return formatName + " importer";
    }

    @Override
    public String getDescription() {
        return "Provides " + formatName + " import";
    }

    @Override
    public String getVersion() {
       return "2026.1.2";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202612";
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new importer instance.
        return new DocumentFileImporter[] { new DNAStriderDocumentImporter() };
    }
}
