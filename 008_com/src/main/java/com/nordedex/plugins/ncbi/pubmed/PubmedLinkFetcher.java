/*
 * Turns one batch of PubMed documents into a link lookup by laying the documents and their PMIDs
 * out in two arrays with matching indexes. Each document is delivered through the callback once,
 * either when its link arrives or in the finish step.
 */
package com.nordedex.plugins.ncbi.pubmed;

import com.nordedex.geneious.common.pubmed.PubmedDocument;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

class PubmedLinkFetcher extends PubmedLinkRetriever {
    private PubmedDocument[] pubmedDocuments = new PubmedDocument[0];
    private PubmedDocumentRetriever.DocumentCallback callback;

    public PubmedLinkFetcher(List<PubmedDocument> docs, PubmedDocumentRetriever.DocumentCallback callback) {
        this.callback = callback;
        setDatabase("pubmed");

        ArrayList<String> idsTemp = new ArrayList<String>();
        ArrayList<PubmedDocument> pubmedDocumentsTemp = new ArrayList<PubmedDocument>();

        for (PubmedDocument doc : docs) {
            pubmedDocumentsTemp.add(doc);
            idsTemp.add(doc.getPMID());
        }

        // Both arrays are filled in the same loop, so ids[i] is the PMID of pubmedDocuments[i].
        pubmedDocuments = pubmedDocumentsTemp.toArray(pubmedDocuments);
        setIds(idsTemp.toArray(ids));
    }

    /**
     * A linear scan that returns the first match, so with a duplicate PMID the later document is
     * delivered only by onLinksFinished.
     */
    private int indexOfId(String id) {
        for (int i = 0; i < this.ids.length; i++) {
            String thisId = this.ids[i];
            if (thisId.equals(id)) {
                return i;
            }
        }

        return -1;
    }


    @Override
    public void onLinkFound(String id, String url) {
        try {
            int index = indexOfId(id);
            if (index == -1) return;
            PubmedDocument pubmedDocument = pubmedDocuments[index];
            if (pubmedDocument != null) {
                if (url != null) {
                    pubmedDocument.setURL(new URL(url));
                }
            } else {
                return; // already delivered for this id
            }
            
            callback.onDocumentReady(pubmedDocument);
            // Cleared after the callback, so onLinksFinished skips documents that have already
            // been handed over.
            pubmedDocuments[index] = null;
            
        } catch (MalformedURLException e) {
            // A malformed URL skips delivery here, but the slot stays filled, so onLinksFinished
            // delivers the document without a URL.
            e.printStackTrace();
        }
    }

    @Override
    public void onLinksFinished() {
        // Deliver the documents for which no link was found
        for (PubmedDocument doc : pubmedDocuments) {
            if (doc != null) {
                callback.onDocumentReady(doc);
            }
        }
    }
}
