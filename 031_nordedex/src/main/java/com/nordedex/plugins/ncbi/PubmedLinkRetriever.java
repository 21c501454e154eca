/*
 * Looks up links for a batch of PubMed documents by PMID and delivers each document to the
 * listener once. The constructor copies the documents and their PMIDs into arrays sharing the same
 * indexes. linkRetrieved attaches a URL, delivers the matching document and clears its slot;
 * retrievalFinished delivers whatever slots remain, without a URL.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.plugins.ncbi.JDomDocumentRetriever.DelayedDocumentListener;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PubmedLinkRetriever extends ELinkRetriever {
    private PubmedDocument[] documents = new PubmedDocument[0];
    private DelayedDocumentListener listener;

    public PubmedLinkRetriever(List docs, DelayedDocumentListener listener) {
        this.listener = listener;
        setDatabase("pubmed");
        List pmids = new ArrayList();
        List documentList = new ArrayList();
        for (Iterator it = docs.iterator(); it.hasNext();) {
            PubmedDocument document = (PubmedDocument) it.next();
            documentList.add(document);
            pmids.add(document.getPMID());
        }
        documents = (PubmedDocument[]) documentList.toArray(documents);
        setIds((String[]) pmids.toArray(ids));
    }

    private int indexOfPmid(String pmid) {
        for (int i = 0; i < ids.length; i++) {
            String s = ids[i];
            if (s.equals(pmid)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void linkRetrieved(String pmid, String url) {
        try {
            // The first matching PMID wins, so of two documents with the same PMID only the first
            // is delivered here; a repeat callback finds a null slot and does nothing.
            int index = indexOfPmid(pmid);
            if (index == -1) return;
            PubmedDocument doc = documents[index];
            if (doc != null) {
                // A null URL still delivers the document; a malformed one throws before delivery
                // and clearing, leaving it for retrievalFinished.
                if (url != null)
                    doc.setURL(new URL(url));
                listener.documentReady(doc);
                documents[index] = null;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void retrievalFinished() {
        for (int i = 0; i < documents.length; i++) {
            PubmedDocument document = documents[i];
            if (document != null)
                listener.documentReady(document);
        }
    }
}
