/*
 * Looks up PubMed elink URLs for a batch of PubmedDocuments and passes each document to a consumer
 * once. The constructor copies the documents and their PMIDs into parallel arrays. onLink attaches
 * a found URL to the matching document and delivers it, and onComplete delivers whatever is still
 * undelivered.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.common.pubmed.PubmedDocument;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

class PubmedLinkRetriever extends LinkUrlRetriever {

    private PubmedDocument[] documents = new PubmedDocument[0];

    private PubmedRetriever.DocumentConsumer callback;

    /**
     * The documents must be pubmed documents. It currently only links to pubmed
     */
    public PubmedLinkRetriever(List<PubmedDocument> pubmedDocuments, PubmedRetriever.DocumentConsumer callback) {
        this.callback = callback;
        setDatabase("pubmed");
        ArrayList<String> ids  = new ArrayList<String>();
        ArrayList<PubmedDocument> docs = new ArrayList<PubmedDocument>();
        for (PubmedDocument doc : pubmedDocuments) {
            docs.add(doc);
            ids.add(doc.getPMID());
        }
        // documents and ids share indexes, so the index found for an id selects its document.
        this.documents = docs.toArray(documents);
        setIds(ids.toArray(this.ids));
    }

    /**
     * Linear search that returns the first match. An id outside the batch gives -1 and is ignored.
     */
    private int indexOfId(String id) {
         for (int i = 0; i < ids.length; i++) {
            String s = ids[i];
            if (s.equals(id)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onLink(String id, String url) {
        try {
            int idx = indexOfId(id);
            if(idx == -1){
                return;
            }
            PubmedDocument document = documents[idx];
            if (document != null) {
                if (url != null) {
                    URL urlObject = new URL(url); //Check that this is a URL here
                    document.setURL(urlObject);
                }

                callback.accept(document);
                // Nulling the slot marks the document as delivered, so a repeated link event or
                // onComplete does not deliver it again.
                documents[idx] = null;
            }
        } catch (MalformedURLException e) {
            // When the URL is malformed, the document stays undelivered here, and onComplete later
            // delivers it without a URL.
            e.printStackTrace();  
        }
    }

    @Override
    public void onComplete() {
        for (PubmedDocument document : documents) {
            if (document != null) {
                callback.accept(document);
            }
        }
    }
}
