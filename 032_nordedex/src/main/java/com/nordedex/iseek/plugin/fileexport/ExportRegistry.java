/*
 * Keeps a process-wide registry of document file exporters, each paired with a file-chooser filter
 * built from its description and default extension. addExporter checks that the exporter's
 * signatures, description and extension are non-null, then appends the exporter and its filter
 * under the shared lock so that both lists keep matching indices. removeExporter takes the same
 * index out of both lists. The first successful add also registers the two export operations with
 * OperationRegistry, and every change clears selectionSignatureCache.
 */
package com.nordedex.iseek.plugin.fileexport;

import com.nordedex.geneious.common.logging.ActivityLog;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.iseek.plugin.operations.OperationRegistry;
import com.nordedex.utilities.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ExportRegistry {
    /**
     * Index i here and index i in fileFilters describe the same exporter; both lists change only
     * together, inside a block holding lock.
     */
    static List<DocumentFileExporter> exporters = new ArrayList<DocumentFileExporter>();
    static List<FileUtils.ExtensionFileFilter> fileFilters = new ArrayList<FileUtils.ExtensionFileFilter>();
    static DocumentOperation exportOperation = null;
    static List<DocumentSelectionSignature> selectionSignatureCache = null;
    static final Object lock = new Object();

    public static void addExporter(final DocumentFileExporter exporter) {
        // These checks run before the lock is taken, so a rejected exporter leaves both lists
        // unchanged and registers no operation.
        if(exporter.getSelectionSignatures() == null) {
            throw new NullPointerException("DocumentFileExporter.getSelectionSignatures() cannot return null");
        }

        if(exporter.getFileTypeDescription() == null) {
            throw new NullPointerException("DocumentFileExporter.getFileTypeDescription() cannot return null");
        }

        if(exporter.getDefaultExtension() == null) {
            throw new NullPointerException("DocumentFileExporter.getDefaultExtension() cannot return null");
        }

        synchronized (ExportRegistry.lock) {
            exporters.add(exporter);
            fileFilters.add(new FileUtils.ExtensionFileFilter() {
                public String getDescription() {
                    return FileUtils.getFileTypeDescription(exporter.isProOnly(), exporter.getFileTypeDescription(), exporter.getDefaultExtension());
                }

                public boolean accept(File dir, String name) {
                    return name.endsWith(getDefaultExtension());
                }

                @Override
                public String getDefaultExtension() {
                    String ext = exporter.getDefaultExtension();
                    // Adds a leading dot when it is missing: "fasta" gives ".fasta", while
                    // ".fasta" and "" come back unchanged; accept then matches any name ending in
                    // that.
                    if(ext.length() != 0 && ext.charAt(0) != '.') {
                        ext = "." + ext;
                    }
                    return ext;
                }
            });
            selectionSignatureCache = null;

            // Only the first add registers the operations, because exportOperation is set here and
            // never reset, even after every exporter has been removed.
            if(exportOperation == null) {
                exportOperation = new ExportDocumentsOperation();
                OperationRegistry.registerOperation(exportOperation);
                OperationRegistry.registerOperation(new ExportDocumentsWithRelationsOperation());
            }
        }
    }

    public static void removeExporter(DocumentFileExporter exporter) {
        synchronized (ExportRegistry.lock) {
            // indexOf compares with equals, and the same index is then removed from fileFilters to
            // keep the pairing.
            int index = exporters.indexOf(exporter);
            if(index == -1) {
                ActivityLog.logWarning("trying to remove file exporter action that hasn't been added");
                return;
            }
            exporters.remove(index);
            fileFilters.remove(index);
            selectionSignatureCache = null;
        }
    }

    public static List<DocumentFileExporter> getExporters() {
        // Returns a copy, so later additions or removals don't change a list already handed out.
        return new ArrayList<DocumentFileExporter>(exporters);
    }
}
