/*
 * Wraps an AnnotatedPluginDocument as a reeltwo Document so that the classifier can train on it
 * and score it, and keeps a relevance score for display. Each constructor call records the wrapper
 * in a static, synchronized URN-to-wrapper map, and forUrn reads from that map, which is how a
 * "urn" URL is turned back into a document. Equality and hashing follow the wrapped document.
 * Calls that cache or serialize metadata do nothing here or are refused.
 */
package com.nordedex.plugins.smartFolders;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.implementations.Percentage;
import com.reeltwo.textcore.document.Document;
import com.reeltwo.textcore.document.MetaDataKey;
import com.reeltwo.util.xml.VISerializeWriter;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * a document wrapper to implement a reeltwo Document
 */
@SuppressWarnings({"unchecked"})
public class SmartDocument implements Document {

    // Keys are URN strings. A later wrapper for the same URN replaces the earlier one, and nothing
    // in this class removes entries.
    private static final Map documents = new HashMap();

    private final AnnotatedPluginDocument document;
    private List index;

    // Returns null when no wrapper has yet been built for this URN.
    public static SmartDocument forUrn(String urn) {
        synchronized (documents) {
            return (SmartDocument)documents.get(urn);
        }
    }

    public SmartDocument(AnnotatedPluginDocument document) {
        if (document == null) {
            // A null document is rejected at once, because the registry key and every delegating
            // method depend on it.
            throw new NullPointerException();
        }
        this.document = document;
        synchronized (documents) {
            // Registration happens inside the constructor, so merely creating a wrapper, even a
            // temporary one, makes it the answer to forUrn for that URN.
            documents.put(document.getURN().toString(), this);
        }
    }

    public void compact() {
        // no cache here
    }

    public boolean equals(Object o) {
        if (o instanceof SmartDocument) {
            return document.equals(((SmartDocument)o).document);
        }
        return false;
    }

    public AnnotatedPluginDocument getDocument() {
        return document;
    }

    public List getIndex() {
        return index;
    }

    // Building a URL from a "urn" string only succeeds when a handler for that protocol is
    // installed; otherwise the MalformedURLException is rethrown unchecked, with the URN in the
    // message.
    public URL getURL() {
        String urn = getUrn().toString();
        try {
            return new URL(urn);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            throw new RuntimeException("urn=" + urn, e);
        }
    }

    public URN getUrn() {
        return document.getURN();
    }

    public Object getValue(Object ref, MetaDataKey key) {
        // No metadata is cached, so every lookup reports null.
        return null;
    }

    public int hashCode() {
        // Adding a constant keeps the contract with equals, since wrappers of equal documents
        // still get equal hashes.
        return document.hashCode() + 7;
    }

    public void persist() throws IOException {
        document.save();
    }

    public void serialize(VISerializeWriter writer) {
        // Wrappers are never written out; calling this fails.
        throw new UnsupportedOperationException();
    }

    public void setIndex(List index) {
        this.index = index;
    }

    public void setValue(Object ref, MetaDataKey key, Object value) {
        // no cache here
    }

    public String toString() {
        return document.toString();
    }

    // NaN means "not yet scored"; the calculation in SmartFolderImplementation resets scores to
    // NaN before retraining and then writes percentages here.
    private final Percentage relevance = new Percentage(Double.NaN);

    public Percentage getRelevance() {
        return relevance;
    }

    public void setRelevance(double relevance) {
        this.relevance.setValue(relevance);
    }
}
