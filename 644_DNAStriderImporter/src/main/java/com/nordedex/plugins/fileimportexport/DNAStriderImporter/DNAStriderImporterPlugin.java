/*
 * Registers the DNA Strider importer plugin with the host, building its name and description from
 * formatName and supplying one DNAStriderDocumentImporter.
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
        return "Provides " + formatName + " import";
    }

    public String getVersion() {
        return "2025.2.2";
    }

    /**
     * The maximum API version is a major number, while the minimum is given as a more detailed
     * string.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion(){
        return "4.202522";
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]
                {new DNAStriderDocumentImporter(),};
    }
}
