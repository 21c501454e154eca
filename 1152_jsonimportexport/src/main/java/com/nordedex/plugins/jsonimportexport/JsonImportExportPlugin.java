/*
 * Plugin entry point that reports its name and API version bounds, plus the single JSON importer
 * and six JSON exporters it contributes to the host.
 */
package com.nordedex.plugins.jsonimportexport;

import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;

public class JsonImportExportPlugin extends GeneiousPlugin {

    public String getName() {
        return "JsonImportExport";
    }

    public String getDescription() {
        return "";
    }

    public String getHelp() {
        return "";
    }

    public String getAuthors() {
        return "Nordedex Ltd.";
    }

    public String getVersion() {
        return "1.11";
    }

    public String getMinimumApiVersion() {
        return "4.1000";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Only the sequence-and-annotations importer is offered, and each call builds a new instance.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {
                new JsonSequenceAndAnnotationsImporter()
        };
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        // Each exporter is a fresh instance per call, so no exporter state is shared between
        // calls.
        return new DocumentFileExporter[] {
                new JsonAnnotationsExporter(),
                new JsonSequenceAndAnnotationsExporter(),
                new JsonAlignmentExporter(),
                new JsonFieldsExporter(),
                new JsonTreeExporter(),
                new JsonSequenceViewerExporter()
        };
    }

}
