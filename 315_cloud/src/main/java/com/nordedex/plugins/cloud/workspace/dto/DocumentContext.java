/*
 * Immutable bundle of a document record, an optional XML element, optional remote data and an
 * update callback. applyUpdate hands a document to that callback, and withFolderId derives a new
 * context whose record has a different folder id.
 */
package com.nordedex.plugins.cloud.workspace.dto;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.plugins.cloud.client.RemoteObjectData;
import com.nordedex.plugins.cloud.primitives.DocumentRecord2;

import javax.annotation.Nullable;

import org.jdom.Element;

/**
 * Data related to a single document, with a callback that updates the corresponding
 * {@link AnnotatedPluginDocument}.
 */
public final class DocumentContext {
    public final DocumentRecord2 folder;

    /**
     * May be null: the constructor parameter is marked nullable even though this field is not.
     */
    public final Element xmlElement;

    @Nullable
    public final RemoteObjectData clientFolder;

    private final DocumentUpdater updater;

    public DocumentContext(
            DocumentRecord2 folder, @Nullable Element xmlElement, @Nullable RemoteObjectData clientFolder,
            DocumentUpdater updater) {
        this.folder = folder;
        this.xmlElement = xmlElement;
        this.clientFolder = clientFolder;
        this.updater = updater;
    }

    public void applyUpdate(AnnotatedPluginDocument doc) {
        updater.updateDocument(doc);
    }

    @FunctionalInterface
    public interface DocumentUpdater {
        void updateDocument(AnnotatedPluginDocument doc);
    }

    /**
     * The element, remote data and updater are passed to the new instance by reference; only the
     * record is replaced, by the one that folder.withFolderId returns.
     */
    public DocumentContext withFolderId(long folderId) {
        DocumentRecord2 updatedFolder = folder.withFolderId(folderId);
        return new DocumentContext(updatedFolder, xmlElement, clientFolder, updater);
    }
}
