/*
 * Holds the metadata for one repository entry: its name, position, label, a weak reference to the
 * loaded document, the strongly referenced URNs, and a byte of bit flags. The flags pack
 * compression, unread state and three further bits. One constructor builds a record from a live
 * document, taking its unread state and strong references and setting position 0. The other
 * rebuilds a record from stored values, leaving the document unset.
 */
package com.nordedex.plugins.local;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;

import java.lang.ref.WeakReference;
import java.util.Set;

class LocalDocumentRecord {

    final String name;
    int position;
    DirectoryRepository repository;
    public String label;
    /**
     * Weak, so a record never keeps its document in memory; getDocument returns null if it was
     * never set or has been collected.
     */
    private WeakReference<AnnotatedPluginDocument> documentRef = null;
    private Set<URN> strongReferences;
    private static final int ZIP_FLAG = 1;
    private static final int GZIP_FLAG = 2;
    private static final int FLAG_4 = 4;
    private static final int UNREAD_FLAG = 8;
    private static final int FLAG_16 = 16;
    private static final int FLAG_32 = 32;

    /**
     * Bit 1 is ZIP, bit 2 is GZIP and bit 8 is unread; bits 4, 16 and 32 are read and written only
     * through their own accessors.
     */
    private byte flags;

    /**
     * Falls back to an empty string when urnFromEntryName yields null for this entry name, so
     * callers never get null.
     */
    public String getDisplayName() {
        String displayName = DirectoryRepository.urnFromEntryName(name);
        if(displayName == null) {
            displayName = "";
        }
        return displayName;
    }

    /**
     * ZIP is checked first, so a record with both bits set reports ZIP; the stored-values
     * constructor sets at most one of them.
     */
    Compression getCompression() {
        if(hasFlag(ZIP_FLAG)) {
            return Compression.ZIP;
        }
        if(hasFlag(GZIP_FLAG)) {
            return Compression.GZIP;
        }
        return Compression.NONE;
    }

    public LocalDocumentRecord(DirectoryRepository repository, AnnotatedPluginDocument document, String name, String label) {
        this.label = label;
        this.repository = repository;
        setDocument(document);
        setUnread(document.isUnread());

        this.name = name;
        position = 0;
    }

    /**
     * The document and strongReferences stay unset until setDocument or
     * setStronglyReferencedDocuments is called.
     */
    public LocalDocumentRecord(DirectoryRepository repository, String name, boolean unread, int position, Compression compression) {
        this.repository = repository;
        setUnread(unread);
        this.name = name;
        this.position = position;
        setFlag(GZIP_FLAG, compression == Compression.GZIP);
        setFlag(ZIP_FLAG, compression == Compression.ZIP);
    }

    public Set<URN> getStronglyReferencedDocuments() {
        return strongReferences;
    }

    public void setStronglyReferencedDocuments(Set<URN> strongReferences) {
        this.strongReferences = strongReferences;
    }

    public AnnotatedPluginDocument getDocument() {
        return documentRef != null ? documentRef.get() : null;
    }

    /**
     * A second call fails only while the earlier document is still reachable; once it has been
     * collected, a new one may be set.
     */
    public void setDocument(AnnotatedPluginDocument document) {
        if (documentRef != null && documentRef.get() != null) {
            throw new IllegalStateException("Document already set");
        }
        documentRef = new WeakReference<AnnotatedPluginDocument>(document);
        strongReferences = document.getStronglyReferencedDocuments();
    }

    private boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    // sets the bit, then clears it again when it should be off
    private void setFlag(int flag, boolean on) {
        // With flags 0b1010, setFlag(8, false) ORs to 0b1010 and then subtracts 8 to give 0b0010;
        // doing the OR first means the subtraction never borrows from other bits.
        flags |= flag;
        if(!on) {
            flags -= flag;
        }
    }
    
    public boolean isFlag4() {
        return hasFlag(FLAG_4);
    }

    public void setFlag4(boolean keepForever) {
        setFlag(FLAG_4, keepForever);
    }

    public boolean isUnread() {
        return hasFlag(UNREAD_FLAG);
    }

    public void setUnread(boolean read) {
        setFlag(UNREAD_FLAG, read);
    }

    public void setFlag32(boolean _32) {
        setFlag(FLAG_32, _32);
    }

    public boolean isFlag32() {
        return hasFlag(FLAG_32);
    }

    public void setFlag16(boolean _16) {
        setFlag(FLAG_16, _16);
    }

    public boolean isFlag16() {
        return hasFlag(FLAG_16);
    }
}
