/*
 * Keeps a process-wide registry of file exporters together with a save-dialog file filter for each
 * one, all changed only under a single lock. register validates the exporter, appends it and its
 * filter, clears the cached signatures and, on the first registration, creates the shared export
 * operation and adds it to OperationManager. unregister removes the exporter and the filter at the
 * same index. getExporters hands out a copy of the list.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.utilities.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileExportManager {
    static List<DocumentFileExporter> exporters = new ArrayList<DocumentFileExporter>();
    /**
     * Kept index-aligned with exporters: the filter at position i belongs to exporter i, and
     * unregister removes both by the same index.
     */
    static List<FileUtils.SaveFileNameFilter> fileFilters = new ArrayList<FileUtils.SaveFileNameFilter>();
    static DocumentOperation exportOperation = null;
    /**
     * Reset to null whenever the exporter list changes, so any value computed from an older set of
     * exporters is dropped.
     */
    static List<DocumentSelectionSignature> cachedSignatures = null;

    static final Object lock = new Object();

    public static void register(final DocumentFileExporter exporter) {
        // The checks run before the lock is taken, so an exporter that fails them leaves both
        // lists unchanged.
        if(exporter.getSelectionSignatures() == null) {
            throw new NullPointerException("DocumentFileExporter.getSelectionSignatures() cannot return null");
        }
        if(exporter.getFileTypeDescription() == null) {
            throw new NullPointerException("DocumentFileExporter.getFileTypeDescription() cannot return null");
        }
        if(exporter.getDefaultExtension() == null) {
            throw new NullPointerException("DocumentFileExporter.getDefaultExtension() cannot return null");
        }
        synchronized(lock) {
            exporters.add(exporter);

            fileFilters.add(new FileUtils.SaveFileNameFilter() {
                public String getDescription() {
                    return FileUtils.verboseFileTypeDescription(exporter.getFileTypeDescription(), new String[]{exporter.getDefaultExtension()});
                }

                public boolean accept(File dir, String name) {
                    // Matches by suffix on the normalised extension; with an empty extension every
                    // name matches, because any string ends with "".
                    return name.endsWith(getDefaultExtension());
                }

                public String getDefaultExtension() {
                    String s = exporter.getDefaultExtension();
                    // Adds a leading dot only when one is missing: "fasta" becomes ".fasta",
                    // ".fasta" stays as it is, and "" stays empty.
                    if(s.length() != 0 && s.charAt(0) != '.') {
                        s = "."+s;
                    }
                    return s;
                }
            });
            cachedSignatures = null;
            // The operation is created once and is not removed by unregister, even when the last
            // exporter goes.
            if(exportOperation == null) {
                exportOperation = new ExportDocumentsOperation();
                OperationManager.addOperation(exportOperation);
            }
        }
    }

    public static void unregister(DocumentFileExporter exporter) {
        synchronized(lock) {
            // indexOf uses equals and finds the first match, so an exporter registered twice needs
            // two unregister calls.
            int index = exporters.indexOf(exporter);
            if(index == -1) {
               Logs.warning("trying to remove file exporter action that hasn't been added");
                return;
            }
            exporters.remove(index);
            fileFilters.remove(index);
            cachedSignatures = null;
        }
    }

    public static List<DocumentFileExporter> getExporters() {
        // Callers get a snapshot copy, so changing it does not alter the registry.
        return new ArrayList<DocumentFileExporter>(exporters);
    }
}
