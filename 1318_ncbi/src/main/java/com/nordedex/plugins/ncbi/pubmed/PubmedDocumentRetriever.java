/*
 * Retrieves PubMed articles but holds back each parsed article until a separate link lookup has
 * handled it. createDocument queues documents and starts a one-second timer. When the timer fires,
 * the queued batch goes to a PubmedLinkRetriever thread, and documents come back through
 * documentListener. pendingCount tracks documents that have been counted but not yet handed back.
 * complete and retrieve block until that count reaches zero, the wait is interrupted, or the
 * retrieval records an exception or error.
 */
package com.nordedex.plugins.ncbi.pubmed;

import com.nordedex.geneious.common.G;
import com.nordedex.geneious.common.pubmed.PubmedDocument;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.ESummaryRetriever;
import com.nordedex.utilities.NamedTimer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Timer;

import org.jdom.Element;

class PubmedDocumentRetriever extends ESummaryRetriever {
    public PubmedDocumentRetriever(RetrieveCallback callback, String query) {
        super(callback, query, false, null, "PubmedArticleSet/PubmedArticle");
    }

    /**
     * Touched only inside the synchronized flushPending and addDocument, which share this object's
     * monitor.
     */
    private List<PubmedDocument> pendingDocuments = new ArrayList<PubmedDocument>();

    // Hands the collected documents to a separate thread that looks up their links.
    private synchronized void flushPending() {
        new Thread(new PubmedLinkRetriever(pendingDocuments, documentListener), "Pubmed Link Retriever").start();
        pendingDocuments.clear();
        // Stopping the timer keeps an empty queue from being flushed again until addDocument
        // restarts it.
        timer.stop();
    }

    private synchronized void addDocument(PubmedDocument document) {
        pendingDocuments.add(document);
        timer.start();
    }
    private ActionListener timerListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            flushPending();
        }
    };
    /**
     * Fires one second after being started and flushes whatever has accumulated in the queue by
     * then.
     */
    private Timer timer = new NamedTimer("PubMedTimer", 1000, timerListener);

    @Override
    public PluginDocument createDocument(Element node) {
        try {
            // A node that fails to parse is dropped only while errors are suppressed; otherwise
            // the exception propagates out of createDocument.
            addDocument(new PubmedDocument(node));
        } catch (IllegalArgumentException e) {
            if (!G.isSuppressingErrors()) {
                throw e;
            }
        }
        // The count is kept under lock, a separate monitor from the queue's. Returning null leaves
        // reporting to documentListener.
        synchronized (lock) {
            pendingCount++;
        }
        return null;
    }

    @Override
    protected void complete() {
        super.complete();
        awaitPendingDocuments();
    }

    @Override
    protected void retrieve() throws DatabaseServiceException {
        super.retrieve();
        awaitPendingDocuments();
    }

    private final Object lock = new Object();
    private DocumentListener documentListener = new DocumentListener() {
        public void onDocumentRetrieved(PluginDocument document) {
            // The count is decremented even when the callback is canceled, so
            // awaitPendingDocuments can still reach zero.
            if (!callback.isCanceled()) {
                PubmedDocumentRetriever.this.reportDocument(document);
            }
            synchronized (lock) {
                pendingCount--;
            }
        }
    };
    private int pendingCount;

    // Waits until every parsed document has come back from the link lookup, or the retrieval failed.
    private void awaitPendingDocuments() {
        // Polls every 100 ms. An interrupt, or an exception or error recorded by the retrieval,
        // ends the wait even while documents are outstanding.
        while (true) {
            synchronized (lock) {
                if (pendingCount == 0) {
                    return;
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
            if (exception != null || error != null) {
                return;
            }
        }
    }

    /**
     * Implemented by documentListener, which is handed to each PubmedLinkRetriever started by
     * flushPending.
     */
    public static interface DocumentListener {
        public void onDocumentRetrieved(PluginDocument document);
    }
}
