/*
 * Registers Sanger GFF file support with the host application by handing it one importer and one
 * exporter, alongside the name, description, version and API range the host reads; each getter
 * simply returns a fixed value or a freshly built array.
 */
package com.nordedex.plugins.gff;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class GFFImportExportPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "GFF import/export";
    }

    @Override
    public String getDescription() {
        return "Adds support for importing/exporting Sanger GFF files";
    }

    @Override
    public String getHelp() {
        return "";
    }

    @Override
    public String getVersion() {
        return "2027.0.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202701";
    }

    /**
     * Only a major number here, unlike the dotted minimum string above.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {
                new GffDocumentImporter()
        };
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] {
                new GFFFileExporter()
        };
    }
}
