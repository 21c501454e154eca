/*
 * Creates one viewer for a single document on whichever thread runs it and stores the viewer in
 * the shared reference. The reference stays null when no local database service exists or the
 * factory throws; any throwable is passed to ViewerCrashThread.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.common.logging.ActivityLog;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

import java.util.concurrent.atomic.AtomicReference;

class ViewerWarmupRunnable implements Runnable {
    final AtomicReference viewerReference;
    final DocumentViewerFactory factory;
    final AnnotatedPluginDocument document;

    ViewerWarmupRunnable(AtomicReference viewerReference, DocumentViewerFactory factory, AnnotatedPluginDocument document) {
        this.viewerReference = viewerReference;
        this.factory = factory;
        this.document = document;
    }

    @Override
    public void run() {
        if(ISeekServices.getLocalDatabaseService() == null) {
            ActivityLog.logError("Null primary local database during dummyViewerInitialization");
            // This fails only when assertions are enabled; otherwise the error is logged and the
            // runnable returns with nothing stored.
            assert false;
            return;
        }

        try {
            // Any Throwable from the factory is caught and rethrown on a ViewerCrashThread, so the
            // warmup loop continues with this reference still null.
            this.viewerReference.set(factory.createViewer(new AnnotatedPluginDocument[]{this.document}));
        } catch(final Throwable e) {
            (new ViewerCrashThread(this, "Throw viewer crash", e)).start();
        }
    }
}
