/*
 * Registers a plugin that offers a single importer for DNA Strider files. Its name and description
 * are both built from the static formatName field, so changing that field renames both, and
 * getDocumentFileImporters builds a new importer on each call.
 */
package com.nordedex.plugins.fileimportexport.DNAStriderImporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class DNAStriderImporterPlugin extends NordedexGeneiousPlugin {
    static String formatName = "DNA Strider";

    public String getName() {
        return formatName + " importer";
    }

    public String getDescription() {
        return "Provides "+formatName+" import";
    }

    public String getVersion() {
        return "9.1.8";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.918";
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {
                new DNAStriderDocumentImporter()
        };
    }

}
