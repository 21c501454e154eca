package com.nordedex.iseek.plugin.fileexport;

import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;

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

    public static void addExporter(DocumentFileExporter exporter) {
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
