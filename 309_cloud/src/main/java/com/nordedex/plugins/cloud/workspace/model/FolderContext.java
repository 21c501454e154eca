package com.nordedex.plugins.cloud.workspace.model;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import javax.annotation.Nullable;

import org.jdom.Element;

import com.nordedex.plugins.cloud.client.DocumentContent;
import com.nordedex.plugins.cloud.primitives.DocumentRecord;

/**
 * Carries a folder's record, optional xml and optional remote state, and routes document updates
 * through the supplied updater.
 */
public final class FolderContext {
    public final DocumentRecord descriptor;
    public final Element xml;
    private final DocumentUpdater updater;
    @Nullable public final DocumentContent remoteFolder;

    /**
     * Creates a context that tracks the current folder's information.
     *
     * @param descriptor       The information on the folder.
     * @param xml              The xml that describes this folder, may be null.
     * @param updater          Applies changes to documents.
     * @param remoteFolder     Information on the remote state of this folder, may be null.
     */
    public FolderContext(DocumentRecord descriptor, @Nullable Element xml, @Nullable DocumentContent remoteFolder, DocumentUpdater updater) {
        this.descriptor = descriptor;
        this.xml = xml;
        this.remoteFolder = remoteFolder;
        this.updater = updater;
    }

    /**
     * Delegates to the updater given at construction, so the effect depends entirely on that
     * callback.
     */
    public void applyUpdate(AnnotatedPluginDocument document) {
        updater.updateDocument(document);
    }

    /**
     * Single-method callback, so a lambda can be passed wherever a context or sync target needs
     * one.
     */
    @FunctionalInterface
    public interface DocumentUpdater {
        void updateDocument(AnnotatedPluginDocument document);
    }
}
