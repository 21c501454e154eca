/*
 * Builds one document viewer from a factory for a single document and stores it in the shared
 * reference for the caller to read afterwards. With no primary local database it logs an error and
 * leaves the reference unset. Any Throwable from the factory is passed to a new ThrowingThread
 * instead of escaping run.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

import java.util.concurrent.atomic.AtomicReference;

import unnamed.Log;

class ThreadOwner implements Runnable {
    final AtomicReference reference;
    final DocumentViewerFactory factory;
    final AnnotatedPluginDocument document;

    ThreadOwner(AtomicReference reference, DocumentViewerFactory factory, AnnotatedPluginDocument document) {
        this.reference = reference;
        this.factory = factory;
        this.document = document;
    }

    public void run() {
        if (ISeekServices.getPrimaryLocalDatabase() == null) {
            Log.error("Null primary local database during dummyViewerInitialization");
            assert false;
            return;
        }

        try {
            // The reference stays null if the factory throws, so callers treat null as "no
            // viewer".
            reference.set(factory.createViewer(new AnnotatedPluginDocument[]{document}));
        }
        catch (Throwable throwable) {
            new ThrowingThread(this, "Throw viewer crash", throwable).start();
        }
    }
}
