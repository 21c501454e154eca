/*
 * Parses PubmedArticle elements into PubmedDocuments and reports them only after a link lookup.
 * Parsed documents collect in a batch. A 1000 ms timer, started as documents are added, hands the
 * batch to a PubmedLinkRetriever on a new thread, and its callback reports each document back.
 * pendingCount tracks documents parsed but not yet returned. Both join methods wait on that count
 * after the superclass join, so retrieval does not finish while lookups are still outstanding.
 */
package com.nordedex.plugins.ncbi.pubmed;

import com.nordedex.geneious.common.ErrorPolicy;
import com.nordedex.geneious.common.pubmed.PubmedDocument;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.IdListRetriever;
import com.nordedex.utilities.NamedTimer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Timer;

import org.jdom.Element;

class PubmedRetriever extends IdListRetriever {


    public PubmedRetriever(RetrieveCallback callback, String databaseName) {
        super(callback, databaseName, false, null, "PubmedArticleSet/PubmedArticle");
    }

    private List<PubmedDocument> documents = new ArrayList<PubmedDocument>();

    private synchronized void flushBatch() {
        // The PubmedLinkRetriever constructor copies the list into its own arrays, so clearing it
        // afterwards does not affect the running lookup.
        PubmedLinkRetriever linkRetriever = new PubmedLinkRetriever(documents, documentCallback);
        Thread thread = new Thread(linkRetriever, "Pubmed Link Retriever");
        thread.start();
        documents.clear();
        flushTimer.stop();
    }

    private synchronized void addDocument(PubmedDocument document) {
        documents.add(document);
        flushTimer.start();
    }


    private ActionListener timerListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            flushBatch();
        }
    };
    private Timer flushTimer = new NamedTimer("PubMedTimer", 1000, timerListener);

    /**
     * Returns null because the document is reported later through documentCallback, not through
     * the return value.
     */
    public PluginDocument parseDocument(Element data) {
        try{
            addDocument(new PubmedDocument(data));
        } catch(IllegalArgumentException e) {
            if(!ErrorPolicy.ignoreErrors()) {
                throw e;
            }
        }
        synchronized(lock) {
            // Incremented here and decremented in documentCallback; waitForPending waits for the
            // count to reach zero.
            pendingCount++;
        }
        return null;
    }

    protected void joinQuietly() {
        super.joinQuietly();
        waitForPending();
    }

    protected void joinTasks() throws DatabaseServiceException {
        super.joinTasks();
        waitForPending();
    }

    private final Object lock = new Object();
    private DocumentCallback documentCallback = new DocumentCallback() {
        public void documentReady(PluginDocument document) {
            // A canceled retrieval drops the document but still decrements the count, so
            // waitForPending can still reach zero.
            if (!progress.isCanceled()) {
                PubmedRetriever.this.reportDocument(document);
            }
            synchronized (lock){
                pendingCount--;
            }
        }
    };
    private int pendingCount;

    /**
     * Polls every 100 ms. It also stops on interrupt, or once the inherited ioError or
     * serviceError is set.
     */
    private void waitForPending() {
        while(true) {
            //poll until every pending document has come back from the link lookup
            synchronized (lock) {
                if(pendingCount == 0) {
                    break;
                }
            }
            try {
                Thread.sleep(100);
            } catch(InterruptedException e) {
                break;
            }

            //we will stop waiting if an error occurred
            if(ioError != null || serviceError != null) {
                break;
            }
        }

    }

    /////////////////
    //inner classes
    /////////////////

    public static interface DocumentCallback {
        void documentReady(PluginDocument d);
    }
}
