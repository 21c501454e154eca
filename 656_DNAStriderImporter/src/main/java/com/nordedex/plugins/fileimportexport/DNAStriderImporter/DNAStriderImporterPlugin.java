/*
 * Registers a DNA Strider importer with the host application by reporting its name, description,
 * version and supported API range, and by supplying the importer object.
 */
package com.nordedex.plugins.fileimportexport.DNAStriderImporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class DNAStriderImporterPlugin extends NordedexGeneiousPlugin {

    /**
     * getName and getDescription both build their text from this value, so getName returns "DNA
     * Strider importer".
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
        return "2025.2.1";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202521";
    }


    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call returns a new array that holds one new importer instance.
        return new DocumentFileImporter[] { new DNAStriderDocumentImporter() };
    }


}
