/*
 * Holds the lock-guarded list of registered file exporters and a parallel list of chooser filters,
 * one per exporter at the same index. It also holds a lazily built cache of selection signatures
 * that the export operations read. The first registration also adds both export operations to the
 * operation manager. Register and unregister both clear the signature cache.
 */
package com.nordedex.iseek.plugin.fileexport;

import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.iseek.plugin.DocumentOperationManager;
import com.nordedex.utilities.FileChooser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.Log;

public class ExporterRegistry {
    /**
     * In this class both lists are changed only together and under lock, so index i of exporters
     * matches index i of fileFilters.
     */
    static List<DocumentFileExporter> exporters = new ArrayList<DocumentFileExporter>();
    static List<FileChooser.FileExportFilter> fileFilters = new ArrayList<FileChooser.FileExportFilter>();
    static DocumentOperation operation = null;
    /**
     * Null means ExportDocumentsOperation.getSelectionSignatures must rebuild the cache on its
     * next call.
     */
    static List<DocumentSelectionSignature> cachedSignatures = null;
    static final Object lock = new Object();

    public static void register(final DocumentFileExporter exporter) {
        // Checked before the lock is taken, so an exporter that fails these checks is never added
        // to either list.
        if (exporter.getSelectionSignatures() == null) {
            throw new NullPointerException("DocumentFileExporter.getSelectionSignatures() cannot return null");
        }
        if (exporter.getFileTypeDescription() == null) {
            throw new NullPointerException("DocumentFileExporter.getFileTypeDescription() cannot return null");
        }
        if (exporter.getDefaultExtension() == null) {
            throw new NullPointerException("DocumentFileExporter.getDefaultExtension() cannot return null");
        }
        
        synchronized (lock) {
            exporters.add(exporter);
            fileFilters.add(new FileChooser.FileExportFilter() {

                public String getDescription() {
                    // The description is rebuilt from the exporter on every call rather than
                    // stored.
                    return FileChooser.buildFilterDescription(exporter.isProOnly(),
                            exporter.getFileTypeDescription(), new String[] {exporter.getDefaultExtension()});
                }

                public boolean accept(File dir, String name) {
                    return name.endsWith(getExtension());
                }

                public String getExtension() {
                    String extension = exporter.getDefaultExtension();
                    // Adds a leading dot when it is missing, so "fasta" becomes ".fasta"; an empty
                    // extension stays empty.
                    if (extension.length() != 0 && extension.charAt(0) != '.') {
                        extension = "." + extension;
                    }
                    return extension;
                }
            });
            cachedSignatures = null;
            // Both operations are created only on the first registration, and unregister does not
            // remove them.
            if (operation == null) {
                operation = new ExportDocumentsOperation();
                DocumentOperationManager.addOperation(operation);
                DocumentOperationManager.addOperation(new ExportDocumentsWithRelationsOperation());
            }
        }
    }
    public static void unregister(DocumentFileExporter exporter) {
        synchronized (lock) {
            // indexOf compares with equals. The same index is then removed from both lists to keep
            // them aligned.
            int index = exporters.indexOf(exporter);
            if (index == -1) {
                Log.warn("trying to remove file exporter action that hasn't been added");
                return;
            }
            exporters.remove(index);
            fileFilters.remove(index);
            cachedSignatures = null;
        }
    }

    public static List<DocumentFileExporter> getExporters() {
        return new ArrayList<DocumentFileExporter>(exporters);
    }

}
