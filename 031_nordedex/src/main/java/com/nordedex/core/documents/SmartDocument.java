/*
 * Adapts an AnnotatedPluginDocument to the textcore Document interface and forwards nearly every
 * call to the wrapped document. Each new wrapper registers itself in a static map keyed by the
 * document's URN string, and getSmartDocumentByUrn reads that map. A later wrapper for the same
 * URN replaces the earlier one. Every access to the map is synchronized on the map. The index list
 * is kept only in this wrapper, the metadata value methods do nothing, and serialize always
 * throws.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.reeltwo.textcore.document.Document;
import com.reeltwo.textcore.document.MetaDataKey;
import com.reeltwo.util.xml.VISerializeWriter;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;

/**
 * @see AnnotatedPluginDocument
 */
@SuppressWarnings("unchecked")
public class SmartDocument implements Document {

    /**
     * Maps URN strings to their latest wrapper. No shown code removes entries.
     */
    private static final Map smartDocs = new HashMap();

    /**
     * Returns null when no wrapper has been built for this URN string.
     */
    public static SmartDocument getSmartDocumentByUrn(String urn) {
        synchronized(smartDocs) {
            return (SmartDocument)smartDocs.get(urn);
        }
    }

    private final AnnotatedPluginDocument document;

    private List index;

    /**
     * A null document is rejected before anything is registered. Otherwise the wrapper is
     * published in the map before the constructor returns.
     */
    public SmartDocument(final AnnotatedPluginDocument document) {
        if (document == null) {
            throw new NullPointerException();
        }
        this.document = document;
        synchronized(smartDocs) {
            smartDocs.put(document.getURN().toString(), this);
        }
    }

    public void compact() {
        // Ignore
    }

    public Date creationDate() {
        return document.creationDate();
    }

    /**
     * Two wrappers are equal when their wrapped documents are equal. hashCode adds 7 to the
     * document's hash, so equal wrappers still hash alike.
     */
    public boolean equals(Object obj) {
        if (obj instanceof SmartDocument) {
            return document.equals(((SmartDocument) obj).document);
        }
        return false;
    }

    public void fromXML(Element e) throws XMLSerializationException {
        document.fromXML(e);
    }

    public List getDisplayableFields() {
        return document.getDisplayableFields();
    }

    public PluginDocument getDocument() {
        return document.getDocument();
    }

    public AnnotatedPluginDocument getWrappedDocument() {
        return document;
    }

    public Set getReferencedDocuments() {
        return document.getReferencedDocuments();
    }

    public AnnotatedPluginDocument.DocumentNotes getDocumentNotes(boolean loadDocument) {
        return document.getDocumentNotes(loadDocument);
    }

    public Object getFieldValue(final DocumentField field) {
        return document.getFieldValue(field);
    }

    public Object getFieldValue(final String fieldCodeName) {
        return document.getFieldValue(fieldCodeName);
    }

    /**
     * Stays null until setIndex has been called.
     */
    public List getIndex() {
        return index;
    }

    public String getName() {
        return document.getName();
    }

    public String getSummary() {
        return document.getSummary();
    }

    public boolean getUnread() {
        return document.isUnread();
    }

    /**
     * Converts the URN's text into a URL. If java.net.URL rejects that text, for example because
     * of an unknown scheme, a RuntimeException is thrown.
     */
    public URL getURL() {
        try {
            return new URL(getURN().toString());
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    public URN getURN() {
        return document.getURN();
    }

    /**
     * Always returns null, and setValue below ignores its arguments.
     */
    public Object getValue(Object parent, MetaDataKey mdk) {
        return null;
    }

    public int hashCode() {
        return document.hashCode() + 7;
    }

    public boolean isInLocalRepository() {
        return document.isInLocalRepository();
    }

    /**
     * Does the same as save().
     */
    public void persist() throws IOException {
        document.save();
    }

    public void save() {
        document.save();
    }

    public void saveDocument() {
        document.saveDocument();
    }

    public void serialize(VISerializeWriter vsw) {
        // This wrapper has no VISerializeWriter form; it always throws.
        throw new UnsupportedOperationException();
    }

    public void setHiddenFieldValue(final DocumentField documentField, final Object o) {
        document.setHiddenFieldValue(documentField, o);
    }

    public void setIndex(List index) {
        this.index = index;
    }

    public boolean setUnread(boolean unread) {
        return document.setUnread(unread);
    }

    public void setValue(Object parent, MetaDataKey mdk, Object value) {
    }

    public String toString() {
        return document.toString();
    }

    public AnnotatedPluginDocument toSummaryDocument() {
        return document.toSummaryDocument();
    }

    public Element toXML() {
        return document.toXML();
    }

}
