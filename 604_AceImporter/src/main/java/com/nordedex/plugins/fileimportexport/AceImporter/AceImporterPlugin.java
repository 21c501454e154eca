/*
 * Registers the ace reader with the plugin framework by supplying its name, description, version
 * and supported API range. getDocumentFileImporters builds a new array with one new
 * AceDocumentImporter on each call.
 */
package com.nordedex.plugins.fileimportexport.AceImporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class AceImporterPlugin extends NordedexGeneiousPlugin {
  
    public String getName() {
        return "Ace importer";
    }

    public String getDescription() {        
        return "Provides ace (PHRAP) import";
    }

    public String getVersion() {
        return "5.1.7";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.0";
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{new AceDocumentImporter()};
    }    
    
}
