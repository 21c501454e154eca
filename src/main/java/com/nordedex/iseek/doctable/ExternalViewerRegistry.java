/*
 * Holds the process-wide list of external viewers that register adds to and unregister removes
 * from; getViewers hands out a copy in registration order, so callers can loop over a fixed list
 * while other threads change the registry.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.geneious.publicapi.plugin.DocumentFileExporterAndExternalViewer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The registered external viewers: exporters that write a document to a file which another
 * program then shows.
 */
public class ExternalViewerRegistry {
    private static final List<DocumentFileExporterAndExternalViewer> viewers = new CopyOnWriteArrayList<DocumentFileExporterAndExternalViewer>();

    private ExternalViewerRegistry() {
    }

    public static void register(DocumentFileExporterAndExternalViewer viewer) {
        viewers.add(viewer);
    }

    public static void unregister(DocumentFileExporterAndExternalViewer viewer) {
        // Removes only the first equal entry, so a viewer registered twice stays listed once.
        viewers.remove(viewer);
    }

    static List<DocumentFileExporterAndExternalViewer> getViewers() {
        return new ArrayList<DocumentFileExporterAndExternalViewer>(viewers);
    }
}
