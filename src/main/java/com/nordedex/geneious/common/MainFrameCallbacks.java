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

    protected abstract void selectService(String serviceId);

    protected abstract void refreshDocumentTableColumns();

    protected abstract void runBasicSearch(String serviceId, String quickSearchText);

    protected abstract AnnotatedPluginDocument[] getDocumentsInSelectedPanel();
}
