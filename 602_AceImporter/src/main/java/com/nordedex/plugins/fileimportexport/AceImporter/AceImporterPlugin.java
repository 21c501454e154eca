/*
 * Registers the plugin with the host, gives its name, version and supported API range, and
 * supplies one ACE importer and one ACE exporter.
 */
package com.nordedex.plugins.fileimportexport.AceImporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class AceImporterPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Ace importer";  
    }

    
    public String getDescription() {
        return "Provides ace (PHRAP) import";
    }

    
    public String getVersion() {
        return "9.1.2";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.912";
    }

    
    /**
     * A new importer on each call; AceDocumentImporter has no instance fields, so instances are
     * interchangeable.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {
                new AceDocumentImporter()
        };
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[]{
                new AceDocumentExporter()
        };
    }
}
