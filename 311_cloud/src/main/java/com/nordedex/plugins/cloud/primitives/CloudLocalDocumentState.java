/*
 * Tagged union of a document's local status: each static factory fixes the Tag and fills only the
 * references that suit it, and the getters assert the tag before returning. FOUND holds both the
 * cloud wrapper and its document, DELETED and UPLOADING hold only the plain document, and
 * NOT_FOUND holds neither.
 */
package com.nordedex.plugins.cloud.primitives;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.google.common.base.Preconditions;

import javax.annotation.Nullable;

/**
 * The state of a document in Geneious.
 */
public class CloudLocalDocumentState {

    /**
     * The state of the document in Geneious.
     */
    public enum Tag {
        /**
         * Document is found.
         */
        FOUND,
        /**
         * Document cannot be found.
         */
        NOT_FOUND,
        /**
         * Document has been marked as deleted, or has been deleted.
         */
        DELETED,
        /**
         * Document is being uploaded.
         */
        UPLOADING
    }

    public final Tag tag;

    private final CloudAwareDocument cloudDocument;

    private final AnnotatedPluginDocument document;

    /**
     * Private so instances come only from the factories, which keep the tag and the nullable
     * fields in step.
     */
    private CloudLocalDocumentState(Tag tag, @Nullable CloudAwareDocument cloudDocument, @Nullable AnnotatedPluginDocument apd) {
        this.tag = tag;
        this.cloudDocument = cloudDocument;
        this.document = apd;
    }

    public static CloudLocalDocumentState found(CloudAwareDocument cloudDocument) {
        Preconditions.checkNotNull(cloudDocument);
        // The document is taken from the wrapper, so getDocument and
        // getCloudDocument().getDocument() return the same object.
        return new CloudLocalDocumentState(Tag.FOUND, cloudDocument, cloudDocument.getDocument());
    }

    public static CloudLocalDocumentState notFound() {
        return new CloudLocalDocumentState(Tag.NOT_FOUND, null, null);
    }

    public static CloudLocalDocumentState deleted(AnnotatedPluginDocument document) {
        Preconditions.checkNotNull(document);
        return new CloudLocalDocumentState(Tag.DELETED, null, document);
    }

    public static CloudLocalDocumentState uploading(AnnotatedPluginDocument document) {
        // Unlike deleted, no null check is made, so an UPLOADING state may carry a null document.
        return new CloudLocalDocumentState(Tag.UPLOADING, null, document);
    }

    public CloudAwareDocument getCloudDocument() {
        // With assertions disabled, a call under the wrong tag returns null instead of failing.
        assert (tag == Tag.FOUND);
        return cloudDocument;
    }

    public AnnotatedPluginDocument getDocument() {
        assert (tag == Tag.FOUND || tag == Tag.DELETED || tag == Tag.UPLOADING);
        return document;
    }
}
