/*
 * Registers one DNA Strider file importer with the host plugin framework, giving its name,
 * description, version and supported API range; the name and description are built from
 * formatName.
 */
package com.nordedex.plugins.fileimportexport.DNAStriderImporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class DNAStriderImporterPlugin extends NordedexGeneiousPlugin {
    static String formatName = "DNA Strider";

    public String getName() {
        // With the default formatName this yields "DNA Strider importer".
        return formatName + " importer";
    }

    public String getDescription() {
        return "Provides " + formatName + " import";
    }

    public String getVersion() {
        return "11.1.2";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.1112";
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new one-element array holding a fresh importer.
        return new DocumentFileImporter[] { new DNAStriderDocumentImporter()};
    }
}
