package com.nordedex.geneious.common;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

/**
 * What the main window does for code that cannot reach it directly. The main window installs its
 * implementation with {@link #setInstance(MainFrameCallbacks)}.
 */
public abstract class MainFrameCallbacks {
    private static volatile MainFrameCallbacks instance;

    public static void setInstance(MainFrameCallbacks callbacks) {
        instance = callbacks;
    }

    /**
     * @return the documents shown in the main window's selected document table; none if it shows no table
     */
    public static AnnotatedPluginDocument[] getCurrentlyViewedDocuments() {
        MainFrameCallbacks callbacks = instance;
        return callbacks == null ? new AnnotatedPluginDocument[0] : callbacks.getDocumentsInSelectedPanel();
    }

    protected abstract void selectService(String serviceId);

    protected abstract void refreshDocumentTableColumns();

    protected abstract void runBasicSearch(String serviceId, String quickSearchText);

    protected abstract AnnotatedPluginDocument[] getDocumentsInSelectedPanel();
}
