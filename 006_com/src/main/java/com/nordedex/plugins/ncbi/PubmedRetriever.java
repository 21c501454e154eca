/*
 * Parses PubMed article elements into PubmedDocuments and delivers them in batches after looking
 * up their links. Each parsed document joins a pending list and starts a one-second Swing timer.
 * When the timer fires, the list is handed to a PubmedLinkRetriever on its own thread, which
 * returns the documents through documentCallback. pendingCount, guarded by lock, counts processed
 * elements not yet returned, and both completion hooks block in waitForPending until it reaches
 * zero.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.pubmed.PubmedDocument;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.EntrezFetchRetriever;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Timer;

import org.jdom.Element;
import org.jdom.JDOMException;

class PubmedRetriever extends EntrezFetchRetriever {



    public PubmedRetriever(RetrieveCallback callback, String database) {
        super(callback, database, false, "PubmedArticleSet", "PubmedArticle", null);

    }

    private List<PubmedDocument> pendingDocuments = new ArrayList<PubmedDocument>();

    private synchronized void flushPending() {
        // The link retriever copies the list in its constructor, so clearing it afterwards leaves
        // that batch intact.
        new Thread(new PubmedLinkRetriever(pendingDocuments, documentCallback), "Pubmed Link Retriever").start();
        pendingDocuments.clear();
        timer.stop();
    }

    private synchronized void addPending(PubmedDocument document) {
        pendingDocuments.add(document);
        timer.start();
    }

    private ActionListener timerListener = new ActionListener() {
        public void actionPerformed(ActionEvent actionEvent) {
            flushPending();
        }
    };

    private Timer timer = new Timer(1000, timerListener);

    @Override
    public PluginDocument parseDocument(Element element) {
        try {
            addPending(new PubmedDocument(element));
        } catch (IllegalArgumentException e) {
            // A malformed article is dropped silently when running from a distribution and is
            // rethrown otherwise.
            if(!Program.isRunningFromADistribution()) {
                throw e;
            }
        }
        //returns null as PubmedLinkRetriever delivers the pending documents in bulk
        return null;

    }

    @Override
    protected void processElement(Element element, SequenceRange range) throws IOException, DatabaseServiceException {
        parseDocument(element);
        //add one to the pending count
        synchronized (lock) {
            // The count rises once per processed element and is matched by the decrement in
            // documentCallback.
            pendingCount++;
        }
        
    }
    @Override
    protected void finishAll() {
        super.finishAll();
        waitForPending();
    }

    @Override
    protected void onRetrieveComplete() throws IOException, JDOMException, DatabaseServiceException {
        super.onRetrieveComplete();
        waitForPending();
    }

    private final Object lock = new Object();
    private DocumentConsumer documentCallback = new DocumentConsumer() {
        public void accept(PluginDocument doc) {
            // The count is lowered even after cancellation, so waitForPending can still finish.
            if (!failures.isCanceled()) {
                addDocument(doc);

            }
            synchronized (lock) {
                pendingCount--;
            }
        }
    };

    private int pendingCount;

    /**
     * Polls every 100 ms. It also stops early on interruption or once the superclass has recorded
     * an I/O or service error.
     */
    private void waitForPending() {
        while (true) {
            synchronized (lock) {
                if (pendingCount == 0) {
                    break;
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException t) {
                break;
            }
            if (ioError != null || serviceError != null) {
                break;
            }
        }
    }

    public interface DocumentConsumer {
        void accept(PluginDocument doc);
    }
}
