/*
 * Collects PubMed articles as they are parsed and hands them on in batches for link lookup.
 * createDocument wraps each element in a PubmedDocument and queues it, returning null because
 * documents reach the listener only later. A one-second Swing timer then passes the whole pending
 * list to a PubmedLinkRetriever started on a new thread.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.documents.PluginDocument;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Timer;

import org.jdom.Element;

public class PubmedDocumentRetriever extends JDomDocumentRetriever {
    private List pendingDocuments2 = new ArrayList();

    private ActionListener flushListener = new ActionListener() {
        public void actionPerformed(ActionEvent actionEvent) {
            PubmedDocumentRetriever.onFlushTimer(PubmedDocumentRetriever.this);
        }
    };
    private Timer flushTimer = new Timer(1000, flushListener);
    private DelayedDocumentListener delayedListener = null;

    public PubmedDocumentRetriever(Query query, String dbName) {
        super(query, dbName, null, "PubmedArticleSet", "PubmedArticle", false, false, false);
    }

    /**
     * Synchronized with queueDocument so no document is added between the hand-off and the clear;
     * clearing is harmless because the PubmedLinkRetriever constructor has already copied the
     * documents and PMIDs into its own arrays.
     */
    private synchronized void getFetchedCount( ) {
        new Thread(new PubmedLinkRetriever(pendingDocuments2, delayedListener)).start();
        pendingDocuments2.clear();
        flushTimer.stop();
    }

    private synchronized void queueDocument(PubmedDocument doc) {
        pendingDocuments2.add(doc);
        flushTimer.start();
    }

    @Override
    public PluginDocument createDocument(Element articleElement, DelayedDocumentListener delayedListener) {
        assert this.delayedListener == null || this.delayedListener == delayedListener;
        this.delayedListener = delayedListener;

        queueDocument(new PubmedDocument(articleElement));
        return null;
    }

    public static void onFlushTimer(PubmedDocumentRetriever documentRetriever) {
        documentRetriever.getFetchedCount();
    }
}
