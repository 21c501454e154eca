/*
 * Adapts a host document to the classifier's Document interface and carries an index list that the
 * classifier sets and reads, plus a mutable relevance percentage that starts as NaN. Identity
 * follows the wrapped document: equals compares the wrapped documents and hashCode offsets theirs
 * by 7, so two wrappers of one document match as map keys.
 */
package com.nordedex.plugins.smartFolders;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.implementations.Percentage;
import com.reeltwo.textcore.document.Document;
import com.reeltwo.textcore.document.MetaDataKey;
import com.reeltwo.util.xml.VISerializeWriter;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class SmartDocument implements Document {
    private final AnnotatedPluginDocument document;
    private List index;
    /**
     * Final, so the search column and the recalculation share one instance; setRelevance changes
     * its value in place.
     */
    private final Percentage relevance = new Percentage(Double.NaN);

    public SmartDocument(AnnotatedPluginDocument document) {
        if (document == null) {
            // Rejecting null here matters because equals, hashCode, toString and getURL all
            // dereference the wrapped document.
            throw new NullPointerException();
        }
        this.document = document;
    }

    public void compact() {
    }

    public boolean equals(Object o) {
        return o instanceof SmartDocument && document.equals(((SmartDocument) o).document);
    }

    public List getIndex() {
        return index;
    }

    public Percentage getRelevance() {
        return relevance;
    }

    /**
     * Parses the document's URN string as a URL; a string the parser rejects is rethrown as a
     * RuntimeException that includes it.
     */
    public URL getURL() {
        String urn = document.getURN().toString();

        try {
            return new URL(urn);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            throw new RuntimeException("urn=" + urn, e);
        }
    }

    /**
     * Metadata is not stored: this returns null for every key, and setValue discards its input.
     */
    public Object getValue(Object object, MetaDataKey key) {
        return null;
    }

    public AnnotatedPluginDocument getWrappedDocument() {
        return document;
    }

    public int hashCode() {
        return document.hashCode() + 7;
    }

    public void persist() throws IOException {
        document.save();
    }

    public void serialize(VISerializeWriter writer) {
        throw new UnsupportedOperationException();
    }

    public void setIndex(List index) {
        this.index = index;
    }

    public void setRelevance(double relevance) {
        this.relevance.setValue(relevance);
    }

    public void setValue(Object object, MetaDataKey key, Object value) {
    }

    public String toString() {
        return document.toString();
    }
}
