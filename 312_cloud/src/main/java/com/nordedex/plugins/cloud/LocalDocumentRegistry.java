package com.nordedex.plugins.cloud;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.cloud.client.CloudClient;
import com.nordedex.plugins.cloud.client.exceptions.RemoteObjectCorrupted;
import com.nordedex.plugins.cloud.primitives.CloudDocument;
import com.nordedex.plugins.cloud.primitives.CloudLocalDocumentState;
import com.nordedex.plugins.cloud.primitives.DocumentRegion;
import com.nordedex.plugins.cloud.primitives.ElementProvider2;
import com.nordedex.plugins.cloud.workspace.OperationCallback;
import com.nordedex.plugins.cloud.workspace.model.DocumentSummary;
import com.nordedex.plugins.cloud.workspace.model.MoveResult;
import com.google.common.base.Preconditions;
import com.google.common.collect.MapMaker;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.jdom.Element;

/**
 * An in-memory map of cloud documents between their local state and their remote state.
 * <p>
 * Used for tracking and updating documents on the cloud based on their contents locally.
 */
public final class LocalDocumentRegistry {
    /**
     * The three static maps are shared by every registry instance and hold documents weakly, so
     * entries vanish once a document is no longer referenced elsewhere.
     */
    private static final Map<UUID, AnnotatedPluginDocument> documentsByUuid = new MapMaker().weakValues().makeMap(); // all known documents by UUID, held weakly
    private static final Map<AnnotatedPluginDocument, ElementProvider2> elementProviders = new MapMaker().weakKeys().makeMap(); // the key-set here must exactly match the key-set of metaData
    private static final Map<AnnotatedPluginDocument, DocumentRegion> metadataByDocument = new MapMaker().weakKeys().makeMap(); // the key-set here must exactly match the key-set of elementProviders

    private final Set<AnnotatedPluginDocument> registeredDocuments = Collections.newSetFromMap(new MapMaker().weakKeys().makeMap());
    private final Map<UUID, AnnotatedPluginDocument> uploadingDocuments = new MapMaker().weakValues().makeMap(); // documents that are currently uploading
    private final Set<AnnotatedPluginDocument> pendingDeletion = Collections.newSetFromMap(new MapMaker().weakKeys().makeMap()); // once a document hits the permanent-delete checkpoint, it is added to this set
    private final AtomicBoolean shutDown = new AtomicBoolean(false);


    /**
     * Register a new AnnotatedPluginDocument that is about to be uploaded, so know to start using an
     * ElementProvider2 instead of the element provided by the document
     * <p>
     * This method is idempotent, but shouldn't be called unless we actually have a valid document.
     *
     * @param document The document to register
     * @param uuid     The UUID of the document
     * @see #onUploadComplete(DocumentRegion, CloudClient)
     */
    public synchronized void registerDocument(AnnotatedPluginDocument document, UUID uuid) {
        // Just assert, right now, that everything is fine.
        final AnnotatedPluginDocument otherDocument = documentsByUuid.get(uuid);
        // A second call with the same document object is a no-op; a different object for a known
        // UUID fails the assertion, and with assertions off it replaces the mapping.
        if (otherDocument != null) {
            if (otherDocument == document) {
                return;
            } else {
                assert false
                        : "Attempted to insert an AnnotatedPluginDocument object that is different to the existing object";
            }
        }

        uploadingDocuments.put(uuid, document);
        documentsByUuid.put(uuid, document);
    }

    /**
     * Signal that the registered document is now fully uploaded on the server
     * <p>
     * Marks the document as uploaded and updates the element provider to reference the upload location.
     * <p>
     * This results in the once-uploading document now using the remote backend as the reference element provider.
     *
     * @param region Information about the document that was uploaded
     * @param client Access to the client for future operations on the document
     * @return A registered CloudDocument for the given document information
     * @throws NullPointerException if the UUID cannot be found
     * @see #registerDocument(AnnotatedPluginDocument, UUID)
     */
    public synchronized CloudDocument onUploadComplete(DocumentRegion region, CloudClient client) {
        // The region's parentId is the document UUID; the document must have been registered under
        // it first, otherwise checkNotNull throws NullPointerException.
        final UUID uuid = region.parentId;
        final AnnotatedPluginDocument document = documentsByUuid.get(uuid);
        Preconditions.checkNotNull(document, uuid + " could not be found after uploading.");
        ElementProvider2 elementProvider = elementProviders.get(document);
        // A document seen before keeps its provider and only swaps the client, so elementProviders
        // and metadataByDocument stay keyed on the same document.
        if (elementProvider == null) {
            elementProvider = new ElementProvider2(client);

            documentsByUuid.put(uuid, document);
            elementProviders.put(document, elementProvider);
        } else {
            elementProvider.setClient(client);
        }

        // The document switches to the remote provider and its cache is cleared, so later reads go
        // through ElementProvider2 instead of stale local content.
        document.setPluginDocumentElementProvider(elementProvider, true);
        document.clearInternalDocumentCache();
        metadataByDocument.put(document, region);
        // Removing the UUID from uploadingDocuments ends the uploading state in computeLocalState;
        // adding to registeredDocuments lets it report FOUND.
        uploadingDocuments.remove(uuid);

        registeredDocuments.add(document);

        return new CloudDocument(document, region, client);
    }

    /**
     * Signal that a cloud document was updated.
     * <p>
     * Updates the client used by the document's element provider and stores the new metadata.
     *
     * @param document The registered document that was updated
     * @param region   Information about the document that was updated
     * @param client   The client making the modification to the document
     * @return A CloudDocument that can be used to modify the remote version of the document
     */
    public synchronized CloudDocument onDocumentUpdated(AnnotatedPluginDocument document, DocumentRegion region, CloudClient client) {
        assert registeredDocuments.contains(document);
        final UUID uuid = region.parentId;
        assert documentsByUuid.get(uuid) == document
                : "Tried to update document but the given document was a different object";

        final ElementProvider2 elementProvider = elementProviders.get(document);
        if (elementProvider != null) {
            elementProvider.setClient(client);
        }

        metadataByDocument.put(document, region);

        return new CloudDocument(document, region, client);
    }

    /**
     * Works on a clone because assigning a new URN changes the element; the URN being checked is
     * the element's original one.
     */
    private static boolean isUrnAvailable(Element element) {
        return DocumentUtilities.getDocumentFromMemoryByURN(
                PrivateApiUtilities.assignNewDocumentUrnAndGetOriginalUrn(
                        (Element) element.clone(),
                        URN.generateUniqueLocalURN()
                )
        ) == null;
    }

    /**
     * Return the AnnotatedPluginDocument representing the summary whose UUID it contains.
     * <p>
     * If no known document exists, then a document will be created in-memory to represent this document summary.
     * If the document has been registered, then this will result in the document being updated and returned.
     *
     * @param summary  The document summary whose contents are to be represented by an AnnotatedPluginDocument
     * @param callback To actually update the document, we make use of the operation callback
     * @return An AnnotatedPluginDocument that mirrors the contents of the given summary
     */
    public synchronized AnnotatedPluginDocument getOrCreateDocument(DocumentSummary summary, OperationCallback callback)
            throws RemoteObjectCorrupted {
        if (summary.element == null) {
            throw new IllegalArgumentException("Summary element must not be null");
        }
        final UUID uuid = summary.region.parentId;
        // An in-progress upload wins over the registry entry and is returned unchanged, with no
        // summary applied and no metadata stored.
        AnnotatedPluginDocument document = uploadingDocuments.get(uuid);
        if (document != null) {
            Logs.info("Found document that was still being uploaded, using that for " + uuid);
        } else {
            document = documentsByUuid.get(uuid);
            final boolean newDocument = document == null;
            if (newDocument) {
                document = createDocumentFromSummary(summary, new ElementProvider2(summary.client));
            } else {
                // Keeps the same object for a known UUID so existing references see the update
                // rather than a duplicate document.
                updateDocumentFromSummary(summary, document);
            }
            final AnnotatedPluginDocument document1 = document;
            // A final copy is needed because document is reassigned above and the lambda can only
            // capture an effectively final variable.
            callback.execute("Update new document", () -> summary.applyToDocument(document1));
            metadataByDocument.put(document, summary.region);
            registeredDocuments.add(document);
        }
        return document;
    }

    private static AnnotatedPluginDocument createDocumentFromSummary(DocumentSummary summary,
                                                                     ElementProvider2 elementProvider)
            throws RemoteObjectCorrupted {
        final AnnotatedPluginDocument document;
        try {
            assert isUrnAvailable(summary.element);
            document = DocumentUtilities.createAnnotatedPluginDocument(summary.element, elementProvider, (URN) null);
        } catch (XMLSerializationException e) {
            throw new RemoteObjectCorrupted("Document does not appear to be valid: " + summary.region.parentId, e);
        }
        documentsByUuid.put(summary.region.parentId, document);
        elementProviders.put(document, elementProvider);
        return document;
    }

    private static void updateDocumentFromSummary(DocumentSummary summary, AnnotatedPluginDocument document) {
        // Assumes the document already has a provider; one known by UUID but without a provider
        // throws NullPointerException here.
        elementProviders.get(document).setClient(summary.client);
        final DocumentRegion existing = metadataByDocument.get(document);
        // The document is refreshed only when the stored region is missing or its start differs; a
        // summary at the same start is treated as unchanged content.
        if (existing == null || existing.start != summary.region.start) {
            document.documentChanged(summary.element);
        }
    }

    public synchronized void setMetadata(AnnotatedPluginDocument document, DocumentRegion region) {
        assert registeredDocuments.contains(document);
        assert metadataByDocument.containsKey(document);
        metadataByDocument.put(document, region);
    }

    public synchronized ElementProvider2 getElementProvider(AnnotatedPluginDocument document) {
        assert registeredDocuments.contains(document);
        ElementProvider2 elementProvider = elementProviders.get(document);
        if (elementProvider == null) {
            throw new IllegalStateException(
                    "Element provider for " + document.getName() + " could not be found"
            );
        }
        return elementProvider;
    }

    public synchronized void markPendingDeletion(AnnotatedPluginDocument document) {
        pendingDeletion.add(document);
    }

    /**
     * Only registeredDocuments is cleared; pendingDeletion keeps the document, so
     * computeLocalState still reports it as deleted.
     */
    public synchronized void purgeDeletedDocument(AnnotatedPluginDocument document) {
        assert document.getDatabase() == null
                : "Documents passed to this method must be permanently deleted, and have a null database";

        registeredDocuments.remove(document);
        Logs.fine("Cloud: Permanently deleted a document: '" + document.getName() + "' (urn=" + document.getURN() + ")");
    }

    /**
     * Not synchronized, unlike the other accessors; it streams registeredDocuments and calls
     * computeLocalState outside the lock.
     */
    public Collection<CloudDocument> getFoundDocuments() {
        return registeredDocuments.stream()
                .map(this::computeLocalState)
                .filter(state -> state.tag == CloudLocalDocumentState.Tag.FOUND)
                .map(CloudLocalDocumentState::getCloudDocument)
                .collect(Collectors.toList());
    }

    public synchronized CloudLocalDocumentState getLocalState(UUID uuid) {
        return computeLocalState(documentsByUuid.get(uuid));
    }

    public synchronized CloudLocalDocumentState getLocalStateByUrn(URN urn) {
        return computeLocalState(DocumentUtilities.getDocumentFromMemoryByURN(urn));
    }

    private CloudLocalDocumentState computeLocalState(@Nullable AnnotatedPluginDocument document) {
        if (document == null) {                                            // never provisioned a document
            return CloudLocalDocumentState.notFound();
        }

        final DatabaseService database = document.getDatabase();

        // Order matters: pending deletion beats uploading, which beats the registration check, so
        // a deleted or uploading document is never reported as FOUND.
        if (pendingDeletion.contains(document)) {                          // marked for permanent deletion
            return CloudLocalDocumentState.deleted(document);
        }

        if (uploadingDocuments.containsValue(document)) {
            return CloudLocalDocumentState.uploading(document);
        }

        if (!registeredDocuments.contains(document)) {                     // not registered, or registered and then purged
            return CloudLocalDocumentState.notFound();
        }

        // A registered document that lost its database is marked and purged here, so later lookups
        // see it as deleted without another warning.
        if (database == null) {                            // registered, but no longer has a database
            Logs.warning("WARNING: Document '" + document.getName() + "' was found in the store, but had a " +
                    "null database indicating it has been deleted.");
            markPendingDeletion(document);
            purgeDeletedDocument(document);
            return CloudLocalDocumentState.deleted(document);
        }

        final DocumentRegion metadata = metadataByDocument.get(document);
        final ElementProvider2 elementProvider = elementProviders.get(document);
        // Registered documents must have both metadata and a provider; a missing one means the
        // paired maps fell out of step.
        Preconditions.checkNotNull(metadata, "Metadata was cleaned up while document was still active");
        Preconditions.checkNotNull(elementProvider, "ElementProvider was cleaned up while document was still active");

        return CloudLocalDocumentState.found(new CloudDocument(document, metadata, elementProvider.getClient()));
    }

    /**
     * Called when a document is moved by a client session, so that we can internally judge the destination of the
     * document.
     *
     * @param cloudDocument   The document that that has changed location on the remote Cloud Server.
     * @param moveResult      The result of the move operation.
     */
    public synchronized void onMovedOnCloud(CloudDocument cloudDocument, MoveResult moveResult) {
        assert moveResult.moved
                : "Document must be moved successfully on cloud before it can be processed!";

        // The target updates the local document before its stored region is replaced with the
        // post-move region.
        moveResult.target.updateDocument(cloudDocument.document);
        setMetadata(cloudDocument.document, moveResult.region);
    }

    public void markShutDown() {
        this.shutDown.set(true);
    }
}
