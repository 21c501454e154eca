/*
 * Keeps the bookkeeping for one stored document of a DirectoryRepository2: its file name, URN
 * string, file format version, compression, unread flag and a label. The document object itself is
 * held only through a WeakReference, so it can be garbage collected and getDocument then returns
 * null. The set of strongly referenced URNs is copied from the document whenever one is attached
 * and stays held normally. The first constructor is for a document already in memory and starts at
 * version 0. The second is for an entry read from storage, with no document attached yet.
 */
package com.nordedex.plugins.local;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;

import java.lang.ref.WeakReference;
import java.util.Set;

class DocumentEntry {
    DirectoryRepository2 owner;
    /**
     * Starting with an empty reference lets the first setDocument call pass its already-set check.
     */
    private WeakReference<AnnotatedPluginDocument> documentRef = new WeakReference<AnnotatedPluginDocument>(null);
    Compression compression;
    boolean loaded = false;
    boolean unread;
    final String name;
    final String urn;
    int version;
    public String label;
    private Set<URN> strongReferences;

    public DocumentEntry(DirectoryRepository2 owner2, AnnotatedPluginDocument document, String name, String parentFolder) {
        label = parentFolder;
        owner = owner2;
        setDocument(document);
        unread = document.isUnread();
        this.name = name;
        this.urn = document.getURN().toString();
        version = 0;
    }

    /**
     * No document is attached here, so getDocument returns null and strongReferences stays null
     * until setDocument is called.
     */
    public DocumentEntry(DirectoryRepository2 owner2, String fileName, String urn, boolean unread2, int fileFormatVersion, Compression compression2) {
        owner = owner2;
        unread =  unread2;
        this.name = fileName;
        this.urn = urn;
        version = fileFormatVersion;
        compression = compression2;
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public Set<URN> getStrongReferences() {
        return strongReferences;
    }

    public void setStrongReferences(Set<URN> strongReferences) {
        this.strongReferences = strongReferences;
    }

    public AnnotatedPluginDocument getDocument() {
        return documentRef.get();
    }
    /**
     * Throws only while a previous document is still reachable; once it has been collected, a new
     * instance may be attached. The document's strong-reference set is captured at the same time.
     */
    public void setDocument(AnnotatedPluginDocument document) {
        if(documentRef.get() != null) {
            throw new IllegalStateException("Document already set");
        }
        documentRef = new WeakReference<AnnotatedPluginDocument>(document);
        strongReferences = document.getStronglyReferencedDocuments();

    }

}
