/*
 * Registers a plugin that supplies one DNA Strider file importer and reports its name,
 * description, version and accepted API versions.
 */
package com.nordedex.plugins.fileimportexport.DNAStriderImporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class DNAStriderImporterPlugin extends NordedexGeneiousPlugin {

	/**
	 * Both getName and getDescription build on this, giving "DNA Strider importer" and "Provides
	 * DNA Strider import".
	 */
	static String formatName = "DNA Strider";

	public String getName() {
        return formatName + " importer";
    }

    public String getDescription() {
        return "Provides " + formatName + " import";
    }

    public String getVersion() {
        return "2020.0.4"; 
    }

    public int getMaximumApiVersion() {
        return 4; 
    }

    public String getMinimumApiVersion() {
        return "4.202004"; 
    }

    /**
     * Each call builds a new array holding a new importer instance.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {
            new DNAStriderDocumentImporter(),
        };
    }

}
