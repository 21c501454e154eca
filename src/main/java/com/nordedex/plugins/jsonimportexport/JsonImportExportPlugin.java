/*
 * Describes the plugin to its host through overridden getters: fixed name, author and version
 * strings, the bounds of the API versions it accepts, and the JSON file importer and exporters it
 * contributes. None of the methods keeps state, so the host may call them in any order.
 */
package com.nordedex.plugins.jsonimportexport;

import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;

/**
 * Geneious Plugin class
 *
 *
 */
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
        return "Example Plugin Authors";
    }

    public String getVersion() {
        return "1.13";
    }

    @Override
    public String getMinimumApiVersion() {
            // The lower bound is returned as a string, while the upper bound below is an int.
            return "4.1000";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Each call builds a new array with a new importer instance.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {
            new JsonSequenceAndAnnotationsImporter()
        };
    }

    /**
     * Each call builds six new exporter instances, one for each kind of JSON output.
     */
    public DocumentFileExporter[] getDocumentFileExporters() {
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
