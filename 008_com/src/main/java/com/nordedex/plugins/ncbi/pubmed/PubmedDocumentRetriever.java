/*
 * Parses PubmedArticle elements into PubMed documents and holds each one back until its full-text
 * link has been looked up. Parsed documents are queued, and a timer flushes the queue to a
 * PubmedLinkFetcher on its own thread, which returns each document through documentCallback. A
 * counter guarded by countLock tracks documents that have been parsed but not yet returned, and
 * both wait methods block on it after the superclass threads finish.
 */
package com.nordedex.plugins.ncbi.pubmed;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.pubmed.PubmedDocument;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.ElementDocumentRetriever;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Timer;

import org.jdom.Element;
import org.jdom.JDOMException;

class PubmedDocumentRetriever extends ElementDocumentRetriever {

    @SuppressWarnings({"SameParameterValue"})
    public PubmedDocumentRetriever(RetrieveCallback rc, String db) {
        super(rc, db, false, null, "PubmedArticleSet/PubmedArticle");
    }


    private List<PubmedDocument> pendingDocuments = new ArrayList<PubmedDocument>();


    private synchronized void flushLinks() {
        // The fetcher copies the list in its constructor, which runs before clear, so the batch
        // handed to the thread is not emptied by the next line.
        new Thread(new PubmedLinkFetcher(pendingDocuments, documentCallback), "Pubmed Link Retriever").start();
        pendingDocuments.clear();
        linkTimer.stop();
    }

    private synchronized void queueDocument(PubmedDocument p) {
        pendingDocuments.add(p);
        linkTimer.start();
    }


    private ActionListener timerListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            flushLinks();
        }
    };

    // Batches queued documents so their links are fetched together a second after the last one arrives
    private Timer linkTimer = new Timer(1000, timerListener);


    @Override
    public PluginDocument parseElement(Element element) {
        try {
            PubmedDocument document = new PubmedDocument(element);
            synchronized (countLock) {
                // Counted only after the constructor succeeds, so an article that fails to parse
                // never leaves waitForPendingLinks waiting for it.
                pendingCount++;
            }
            queueDocument(document);
        } catch (IllegalArgumentException e) {
            // Outside a distribution the parse error propagates; in a distribution the article is
            // skipped.
            if(!Program.isRunningFromADistribution()) {
                throw e;
            }
        }
        // Always returns null, because the document reaches addDocument only later, through
        // documentCallback.
        return null;
    }


    @Override
    protected void waitOnThreadsIgnoreErrors() {
        super.waitOnThreadsIgnoreErrors();
        waitForPendingLinks();
    }


    @Override
    protected void waitOnFetchThreads() throws IOException, JDOMException, DatabaseServiceException {
        super.waitOnFetchThreads();
        waitForPendingLinks();

    }


    public interface DocumentCallback {
        public void onDocumentReady(PluginDocument document);
    }


    private final Object countLock = new Object();

    private DocumentCallback documentCallback = new DocumentCallback() {
        public void onDocumentReady(PluginDocument document) {
            if (!progress.isCanceled()) {
                addDocument(document);
            }
            synchronized (countLock) {
                // Decremented even when canceled, so the count still drains to zero and the wait
                // loop can end.
                pendingCount--;
            }
        }
    };

    private int pendingCount;

    private void waitForPendingLinks() {
        // Polls every 100 ms until every queued document has been returned, the thread is
        // interrupted, or the superclass has recorded an I/O or retriever error.
        while (true) {
            synchronized (countLock) {
                if (pendingCount == 0) {
                    break;
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException ignore) {
                break;
            }
            if (ioException != null || documentRetrieverException != null) {
                break;
            }
        }
    }
}
