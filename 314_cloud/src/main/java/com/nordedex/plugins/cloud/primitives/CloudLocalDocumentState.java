/*
 * Tagged result of finding a document's local state. FOUND holds a cloud handle and its document,
 * DELETED and UPLOADING hold only the annotated document, and NOT_FOUND holds nothing. The factory
 * methods are the only way to build a state, and the getters assert that the tag carries the
 * requested value.
 */
package com.nordedex.plugins.cloud.primitives;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.google.common.base.Preconditions;

import javax.annotation.Nullable;

public class CloudLocalDocumentState {

    public enum Tag {
        FOUND,
        NOT_FOUND,
        DELETED,
        UPLOADING
    }

    public final Tag tag;

    private final DocumentHandle cloudDocument;
    private final AnnotatedPluginDocument document;

    private CloudLocalDocumentState(Tag tag, @Nullable DocumentHandle cloudDocument, @Nullable AnnotatedPluginDocument document) {
        this.tag = tag;
        this.cloudDocument = cloudDocument;
        this.document = document;
    }

    public static CloudLocalDocumentState found(DocumentHandle cloudDocument) {
        Preconditions.checkNotNull(cloudDocument);
        // The annotated document is read from the handle once, when the state is created.
        return new CloudLocalDocumentState(Tag.FOUND, cloudDocument, cloudDocument.getDocument());
    }

    public static CloudLocalDocumentState notFound() {
        return new CloudLocalDocumentState(Tag.NOT_FOUND, null, null);
    }

    public static CloudLocalDocumentState deleted(AnnotatedPluginDocument annotatedDocument) {
        Preconditions.checkNotNull(annotatedDocument);
        return new CloudLocalDocumentState(Tag.DELETED, null, annotatedDocument);
    }

    public static CloudLocalDocumentState uploading(AnnotatedPluginDocument annotatedDocument) {
        // Unlike deleted, there is no null check here, so an uploading state may hold a null
        // document.
        return new CloudLocalDocumentState(Tag.UPLOADING, null, annotatedDocument);
    }

    public boolean isFound() {
        return tag == Tag.FOUND;
    }

    public DocumentHandle getCloudDocument() {
        // The assert only runs when assertions are enabled; with them off, a state other than
        // FOUND returns null.
        assert isFound() : "Attempted to call getCloudDocument() when tag was " + tag;
        return cloudDocument;
    }

    public boolean hasDocument() {
        // True for every tag except NOT_FOUND.
        return tag == Tag.FOUND || tag == Tag.DELETED || tag == Tag.UPLOADING;
    }

    public AnnotatedPluginDocument getAnnotatedDocument() {
        assert hasDocument() : "Attempted to call getAnnotatedDocument() when tag was " + tag;
        return document;
    }

}
