/*
 * Registers an ace (PHRAP) importer and exporter with the host plugin framework, alongside the
 * plugin's name, description, version and supported API range.
 */
package com.nordedex.plugins.fileimportexport.AceImporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class AceImporterPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "Ace importer";
    }

    @Override
    public String getDescription() {
        return "Provides ace (PHRAP) import";
    }

    public String getVersion() {
            return "2025.2.2";
        }

    /**
     * The upper API bound is a plain major number, while the lower bound below is a dotted string.
     */
    public int getMaximumApiVersion() {
            return 4;
        }

    public String getMinimumApiVersion() {
            return "4.202522";
        }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new one-element array holding a fresh importer instance.
        return new DocumentFileImporter[] {
                new AceDocumentImporter()
        };
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        // Mirrors the importer list, supplying one new exporter per call.
        return new DocumentFileExporter[] {
                        new AceDocumentExporter()
                };
    }

}
