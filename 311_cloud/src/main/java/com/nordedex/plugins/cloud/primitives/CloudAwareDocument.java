/*
 * Value object tying a document to its cloud metadata and a client; equality and hashing use the
 * document and info but ignore client.
 */
package com.nordedex.plugins.cloud.primitives;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.plugins.cloud.client.LoadableElementProvider;
import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * A class which wraps an {@link AnnotatedPluginDocument} with Cloud associated metadata
 * ({@link CloudDocumentInfo}) and a {@link LoadableElementProvider}.
 */
public final class CloudAwareDocument {

    public final AnnotatedPluginDocument document;
    public final CloudDocumentInfo info;
    public final LoadableElementProvider client;


    /**
     * document and client must be non-null; info is not checked, but describe reads its fields and
     * so needs it.
     */
    public CloudAwareDocument(AnnotatedPluginDocument document, CloudDocumentInfo info, LoadableElementProvider client) {
        Preconditions.checkNotNull(document);
        Preconditions.checkNotNull(client);
        this.document = document;
        this.info = info;
        this.client = client;
    }

    public AnnotatedPluginDocument getDocument() {
        return document;
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        CloudAwareDocument that = (CloudAwareDocument)obj;
        return Objects.equals(document, that.document) &&
                Objects.equals(info, that.info);
    }

    @Override
    public int hashCode() {
        return Objects.hash(document, info);
    }

    /**
     * A null parentIdOnServer prints as the text null, since String.format formats null arguments
     * that way.
     */
    public String describe() {
        return String.format("CloudAwareAPD[name=\"%s\", parentIdOnServer=\"%s\", cloudRevision=\"%s\", id=\"%s\"]",
                document.getName(), info.parentIdOnServer, info.cloudRevision, info.id);
    }
}
