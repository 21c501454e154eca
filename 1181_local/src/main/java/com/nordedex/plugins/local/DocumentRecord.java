/*
 * Holds the bookkeeping a DirectoryRepository2 keeps for one document, such as URN, name, unread
 * state and referenced URNs. The document itself is held only through a weak reference, so it can
 * be garbage collected while the record stays. One constructor starts from a loaded document and
 * copies its state. The other rebuilds a record from stored values with no document attached, so
 * getDocument returns null until setDocument is called.
 */
package com.nordedex.plugins.local;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;

import java.lang.ref.WeakReference;
import java.util.Set;

class DocumentRecord {
    /**
     * Starts as a reference to null, so the first setDocument call is accepted and getDocument
     * returns null until then.
     */
    private WeakReference<AnnotatedPluginDocument> documentRef = new WeakReference<AnnotatedPluginDocument>(null);
    Compression compression;
    final String urn;
    int index;
    boolean unread;
    public String label;
    DirectoryRepository2 repository;
    private Set<URN> referencedUrns;
    final String name;
    boolean modified = false;


    public DocumentRecord(DirectoryRepository2 repository,AnnotatedPluginDocument document,String documentName,String documentLabel){
        label = documentLabel;
        this.repository=repository;
        setDocument(document);
        unread = document.isUnread();
        name = documentName;
        this.urn = document.getURN().toString();
        index = 0;
    }

    public DocumentRecord(DirectoryRepository2 repository, String name, String urn, boolean unread, int index, Compression compression) {
        this.repository=repository;
        this.unread = unread;
        this.name = name;
        this.urn = urn;
        this.index = index;
        this.compression = compression;
    }

    public Set<URN> getReferencedUrns() {
        return referencedUrns;
    }

    public void setReferencedUrns(Set<URN> referencedUrns) {
        this.referencedUrns = referencedUrns;
    }

    public AnnotatedPluginDocument getDocument() {
        return documentRef.get();
    }

    public void setDocument(AnnotatedPluginDocument document) {
        // Only a document that is still reachable blocks the call; once the previous one has been
        // collected, a new one may be set and its referenced URNs replace the old set.
        if (documentRef.get() != null) {
            throw new IllegalStateException("Document already set");
        }
        this.documentRef = new WeakReference<AnnotatedPluginDocument>(document);
        this.referencedUrns = document.getReferencedDocuments();
    }

}
