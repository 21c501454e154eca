package com.nordedex.iseek.plugin.fileexport;

import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.iseek.plugin.operations.OperationRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The registered document file exporters.
 */
public class FileExporterManager {
    private static final List<DocumentFileExporter> exporters = new CopyOnWriteArrayList<DocumentFileExporter>();

    private FileExporterManager() {
    }

    /**
     * The first exporter added also registers the export operations ("ExportDocuments" and
     * "ExportDocumentsWithRelations"), which offer all registered exporters.
     */
    public static synchronized void addExporter(DocumentFileExporter exporter) {
        if (OperationRegistry.getOperation("ExportDocuments") == null) {
            OperationRegistry.registerOperation(new ExportDocumentsOperation());
            OperationRegistry.registerOperation(new ExportDocumentsWithRelationsOperation());
        }
        exporters.add(exporter);
    }

    public static void removeExporter(DocumentFileExporter exporter) {
        exporters.remove(exporter);
    }

    /**
     * @return a copy of the registered exporters, in the order they were added
     */
    public static List<DocumentFileExporter> getDocumentFileExporters() {
        return new ArrayList<DocumentFileExporter>(exporters);
    }
}
