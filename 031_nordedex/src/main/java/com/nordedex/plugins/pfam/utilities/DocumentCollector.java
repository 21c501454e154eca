/*
 * Gathers retrieved documents into a list and wraps each plain PluginDocument as an
 * AnnotatedPluginDocument, while asking a separate Cancelable whether to stop. createForListener
 * builds a variant that forwards progress and non-empty status messages to a ProgressListener;
 * SearchOperation uses that variant as its search callback and reads the results through
 * getDocuments.
 */
package com.nordedex.plugins.pfam.utilities;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jebl.util.Cancelable;
import jebl.util.ProgressListener;

/**
 * Collects the documents that are added and makes them accessible via {@link #getDocuments()}.
 */
public class DocumentCollector extends RetrieveCallback {
    private final List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();
    /**
     * Set by every constructor from its argument; _isCanceled delegates to it.
     */
    final Cancelable canceler;

    public DocumentCollector(RetrieveCallback callback) {
        super(callback);
        canceler = callback;
    }

    public DocumentCollector(Cancelable canceler) {
        super();
        this.canceler = canceler;
    }

    private DocumentCollector(ProgressListener args) {
        super(args);
        canceler = args;
    }

    /**
     * Creates a collector that forwards status and progress to the given listener
     * @param listener the ProgressListener specified by the user of the DocumentCollector
     * @return an anonymous subclass of DocumentCollector that reports to the listener
     */
    static DocumentCollector createForListener(final ProgressListener listener) {

        return new DocumentCollector(listener) {
            @Override
            protected void _setStatus(String message, long phaseNumber, boolean indeterminatePhase, long phaseProgress, long totalProgress, long maxProgress) {
                // This status is dropped entirely, so neither its progress nor its message reaches
                // the listener.
                if("Checking for documents".equals(message)) {
                    return;
                }
                // -1 marks an unknown value; e.g. totalProgress 30 with maxProgress 120 reports
                // 0.25.
                if (totalProgress != -1 && maxProgress != -1) {
                    listener.setProgress(((double)totalProgress)/maxProgress);
                }
                if (message != null && !"".equals(message)) {
                    listener.setMessage(message);
                }
            }

            protected void _setProgress(double v) {
                listener.setProgress(v);
            }
        };
    }

    protected void _setStatus(String message, long phaseNumber, boolean indeterminatePhase, long phaseProgress, long totalProgress, long maxProgress) {
        super._setStatus(message, phaseNumber, indeterminatePhase, phaseProgress, totalProgress, maxProgress);
    }

    protected boolean _isCanceled() {
        return canceler.isCanceled();
    }

    protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
        documents.add(DocumentUtilities.createAnnotatedPluginDocument(document));
    }

    protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
        documents.add(document);
    }

    /**
     * @return returns all the documents that were added
     */
    public List<AnnotatedPluginDocument> getDocuments() {
        // Returns the live list, so documents added after this call also appear in it.
        return documents;
    }
}
