/*
 * An abstract RetrieveCallback that wraps another callback, passing the wrapped callback to the
 * base constructor and forwarding every added document to its add method. Subclasses supply a
 * weight through getWeight.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;

import java.util.Map;

/**
 * Passes added documents on to another callback.
 */
public abstract class DelegatingRetrieveCallback extends RetrieveCallback {

    private final RetrieveCallback delegate;

    DelegatingRetrieveCallback(RetrieveCallback delegate) {
        super(delegate);
        this.delegate = delegate;
    }

    @Override
    protected void _setProgress(double newProgress) {
        super._setProgress(newProgress);
    }

    public abstract double getWeight();

    @Override
    protected void _add(PluginDocument doc, Map<String, Object> searchResultProperties) {
        // Both overloads forward unchanged, so the delegate's own add handling applies to each
        // document.
        delegate.add(doc, searchResultProperties);
    }

    @Override
    protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
        delegate.add(document, searchResultProperties);
    }
}
