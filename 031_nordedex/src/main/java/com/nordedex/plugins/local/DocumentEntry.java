/*
 * Holds one document's record within a directory repository. It is built either from a loaded
 * AnnotatedDocument, copying its unread flag, repository ID and URN text, or from stored fields
 * alone. The first constructor leaves index 0 and compression null; the second leaves document
 * null. checked starts false in both.
 */
package com.nordedex.plugins.local;

import com.nordedex.core.documents.AnnotatedDocument;

public class DocumentEntry {

    public DocumentEntry(DirectoryRepository repository, AnnotatedDocument document) {
        this.repository = repository;
        this.document = document;
        this.unread = document.isUnread();
        this.repositoryID = document.getRepositoryID();
        this.urnText = document.getURNAsText();
        this.index = 0;
    }

    public DocumentEntry(DirectoryRepository repository, String repositoryID, String urnText, boolean unread, int index, Compression compression) {
        this.repository = repository;
        this.unread = unread;
        this.repositoryID = repositoryID;
        this.urnText = urnText;
        this.index = index;
        this.compression = compression;
    }

    public DirectoryRepository repository;
    public boolean checked = false;
    public boolean unread;
    public String repositoryID;
    public String urnText;
    public int index;
    public AnnotatedDocument document;
    public Compression compression;
}
