/*
 * Bundles what is needed to sync one cloud document: its info, an optional XML element, an
 * optional element loader and an update callback. Callers push changes into a local document
 * through applyUpdate, which hands the document straight to the callback given at construction.
 */
package com.nordedex.plugins.cloud.workspace.model;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.plugins.cloud.client.LoadableElementProvider;
import com.nordedex.plugins.cloud.primitives.CloudDocumentInfo;

import javax.annotation.Nullable;

import org.jdom.Element;

public final class DocumentSync {
    public final CloudDocumentInfo documentInfo;
    public final Element element;
    @Nullable
    public final LoadableElementProvider client;

    private final UpdateCallback updater;

    public DocumentSync(CloudDocumentInfo documentInfo, @Nullable Element element, @Nullable LoadableElementProvider client, UpdateCallback updater) {
        this.documentInfo = documentInfo;
        this.element = element;
        this.client = client;
        this.updater = updater;
    }

    public void applyUpdate(AnnotatedPluginDocument document) {
        updater.updateDocument(document);
    }

    @FunctionalInterface
    public interface UpdateCallback {
        void updateDocument(AnnotatedPluginDocument document);
    }
}
