/*
 * Registers one DNA Strider document importer with the plugin host and reports the name,
 * description, version and accepted API range shown there.
 */
package com.nordedex.plugins.fileimportexport.DNAStriderImporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class DNAStriderImporterPlugin extends NordedexGeneiousPlugin {
    /**
     * Shared by getName and getDescription, so changing it renames both, giving "DNA Strider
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
        return "2026.1.3";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202613";
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        // Builds a new importer array and instance on each call.
        return new DocumentFileImporter[]{
                new DNAStriderDocumentImporter()
        };
    }
}
