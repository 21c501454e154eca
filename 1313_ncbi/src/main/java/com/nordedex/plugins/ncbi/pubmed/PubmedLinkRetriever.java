/*
 * Matches elink results back to a batch of PubmedDocuments and attaches each URL that is found.
 * The documents and ids are parallel arrays built in list order. A document is passed to the
 * callback when its link arrives and its slot is then nulled; onComplete passes on the documents
 * still left.
 */
package com.nordedex.plugins.ncbi.pubmed;

import com.nordedex.geneious.common.pubmed.PubmedDocument;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

class PubmedLinkRetriever extends LinkRetriever {

    private PubmedDocument[] documents = new PubmedDocument[0];
    private PubmedRetriever.DocumentCallback callback;
    ////////////////
    //constructors
    ///////////////
    public PubmedLinkRetriever(List<PubmedDocument> documentList,PubmedRetriever.DocumentCallback callback) {
        super();
        this.callback = callback;
        super.setDatabase("pubmed");
        ArrayList<String> ids = new ArrayList<String>();
        ArrayList<PubmedDocument> documents = new ArrayList<PubmedDocument>();
        for(PubmedDocument document : documentList) {
            documents.add(document);
            ids.add(document.getId());
        }
        this.documents = documents.toArray(this.documents);
        // ids is filled in the same order as documents, so an index found in ids selects the
        // matching document.
        this.setIds(ids.toArray(this.ids));
    }

    /////////////////
    //private methods
    /////////////////
    private int indexOf(String id) {
        for(int x=0;x<ids.length;x++) {
            if(ids[x].equals(id)) {
                return x;
            }
        }
        return -1;
    }

    ///////////////
    //protected methods
    ///////////////
    public void onLinkFound(String id, String url) {
        try {
        int index = indexOf(id);
        if(index == -1) {
            return;
        }
        PubmedDocument d = documents[index];
        if(d != null) {
            if(url != null) {
                // A malformed URL throws before documentReady and leaves the slot set, so
                // onComplete still reports that document, without a URL.
                d.setUrl(new URL(url));
            }
            callback.documentReady(d);
            // Nulling the slot stops a repeated link or onComplete from reporting the document a
            // second time.
            documents[index] = null;
        }
        } catch(MalformedURLException e) {
            e.printStackTrace();
        }
    }

    public void onComplete() {
        for(PubmedDocument d : documents) {
            if(d!=null) {
                callback.documentReady(d);
            }
        }
    }
}
