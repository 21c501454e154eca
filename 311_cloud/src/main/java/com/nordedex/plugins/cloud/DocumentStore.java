/*
 * Tracks which in-memory documents correspond to which server-side cloud documents, together with
 * their server metadata and the element provider that loads their data. Three maps are static and
 * shared by every store: document by UUID, provider by document, and metadata by document. Each
 * store also keeps its own sets of stored, uploading and deleted documents. Every map holds
 * documents weakly, so an entry disappears once nothing else references the document, and Guava's
 * weak keys and values compare documents by identity. A document enters through registerDocument
 * followed by onUploaded, or through createDocument during a sync. getStateOf then classifies it
 * as deleted, uploading, found or not found.
 */
package com.nordedex.plugins.cloud;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.cloud.client.LoadableElementProvider;
import com.nordedex.plugins.cloud.client.exceptions.RemoteObjectCorrupted;
import com.nordedex.plugins.cloud.primitives.CloudAwareDocument;
import com.nordedex.plugins.cloud.primitives.CloudDocumentInfo;
import com.nordedex.plugins.cloud.primitives.CloudElementProvider;
import com.nordedex.plugins.cloud.primitives.CloudLocalDocumentState;
import com.nordedex.plugins.cloud.telemetry.CloudContext;
import com.nordedex.plugins.cloud.telemetry.ProfileSession;
import com.nordedex.plugins.cloud.workspace.RunnableGroup;
import com.nordedex.plugins.cloud.workspace.model.DocumentSync;
import com.nordedex.plugins.cloud.workspace.model.SyncTarget;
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

/** A handler that can manage the relationship between cloud documents and GUID */
public final class DocumentStore {

    /** A static cache of all cloud documents that are currently remembered in the JVM */
    private static final Map<UUID, AnnotatedPluginDocument> documentsByUuid = new MapMaker().weakValues().makeMap();
    /** A static cache of cloud document to its source of data on the server */
    private static final Map<AnnotatedPluginDocument, CloudElementProvider> providersByDocument = new MapMaker().weakKeys().makeMap();

    /** A cache of the metadata of the documents currently in use */
    private static final Map<AnnotatedPluginDocument, CloudDocumentInfo> metadataByDocument = new MapMaker().weakKeys().makeMap();

    /** A list of all documents still accessible by the class loader. */
    private final Set<AnnotatedPluginDocument> storedDocuments = Collections.newSetFromMap(new MapMaker().weakKeys().makeMap());

    /** Documents registered for upload that have not finished uploading yet, by their expected identifier */
    private final Map<UUID, AnnotatedPluginDocument> uploadingByUuid = new MapMaker().weakValues().makeMap();

    /**
     * Contains documents that have been marked as deleted. Documents are added to this through
     * {@link #markDeleted(AnnotatedPluginDocument)}.
     */
    private final Set<AnnotatedPluginDocument> deletedDocuments = Collections.newSetFromMap(new MapMaker().weakKeys().makeMap());

    /**
     * Null disables profiling; when it is set, every public operation that touches a document
     * opens a profiler session with that document's details.
     */
    @Nullable
    private final CloudContext telemetry;

    private final AtomicBoolean closed = new AtomicBoolean(false);

    public DocumentStore(@Nullable CloudContext telemetry) {
        this.telemetry = telemetry;
    }

    /**
     * Register an {@link AnnotatedPluginDocument} that has not been uploaded yet
     * <p/>
     * It is a bug to register a different instance for the same document UUID.
     *
     * @param document
     *         the document that is being uploaded
     * @param uuid
     *         the expected identifier of the document on the server
     */
    public synchronized void registerDocument(AnnotatedPluginDocument document, UUID uuid) {
        // The lookup uses the static map, so an instance registered by any store counts as
        // existing.
        AnnotatedPluginDocument existingDocument = documentsByUuid.get(uuid);
        if (existingDocument != null) {
            // Registering the same instance again is a no-op and does not put it back into
            // uploadingByUuid.
            if (existingDocument == document) {
                return;
            }
            // With assertions disabled, execution continues and the new instance replaces the old
            // one in both maps.
            assert false : "Attempted to insert an AnnotatedPluginDocument object that is different to the existing object";
        }
        uploadingByUuid.put(uuid, document);
        if (telemetry != null) {
            ProfileSession session = telemetry.profiler.startSession("registerDocument", "Document Store");
            session.add("Document ID", uuid.toString());
            session.add("Document Name", document.getName());
            session.add("Document Type", document.getDocumentType().humanReadableName);
            session.add("Document URN", document.getURN().toString());
        }
        // Remember the document under its expected identifier while the upload takes place
        documentsByUuid.put(uuid, document);
    }

    /**
     * summary.id must match the UUID passed to registerDocument; if the document was never
     * registered or has been collected, checkNotNull throws a NullPointerException.
     */
    public synchronized CloudAwareDocument onUploaded(CloudDocumentInfo summary, LoadableElementProvider daemonThreadLoader) {
        UUID documentId = summary.id;
        AnnotatedPluginDocument document = documentsByUuid.get(documentId);
        Preconditions.checkNotNull(document, documentId + " could not be found after uploading.");
        CloudElementProvider elementProvider = providersByDocument.get(document);
        // On the first upload a new provider wraps the loader; on a re-upload the existing
        // provider keeps its identity and only its source is redirected.
        if (elementProvider == null) {
            elementProvider = new CloudElementProvider(daemonThreadLoader);
            documentsByUuid.put(documentId, document);
            providersByDocument.put(document, elementProvider);
        } else {
            elementProvider.setSource(daemonThreadLoader);
        }

        // The provider is installed before the internal cache is cleared, so the next load of the
        // document's data goes through the new provider.
        document.setPluginDocumentElementProvider(elementProvider, true);
        document.clearInternalDocumentCache();
        metadataByDocument.put(document, summary);
        // Removing the entry here is what moves the document from the uploading state to the found
        // state in getStateOf.
        uploadingByUuid.remove(documentId);
        storedDocuments.add(document);

        if (telemetry != null) {
            ProfileSession session = telemetry.profiler.startSession("registeredDocumentUploaded", "Document Store");
            session.add("Document ID", documentId.toString());
            session.add("Document Name", document.getName());
            session.add("Document Type", document.getDocumentType().humanReadableName);
            session.add("Document URN", document.getURN().toString());
            session.add("Cloud Folder Id", String.valueOf(summary.parentIdOnServer));
            session.add("Document Revision", String.valueOf(summary.cloudRevision));
        }
        return new CloudAwareDocument(document, summary, daemonThreadLoader);
    }

    /**
     * Unlike onUploaded, this never creates a provider: if none is recorded, only the metadata is
     * replaced.
     */
    public synchronized CloudAwareDocument onUpdated(AnnotatedPluginDocument document, CloudDocumentInfo summary, LoadableElementProvider daemonThreadLoader) {
        assert storedDocuments.contains(document);
        final UUID documentId = summary.id;
        assert documentsByUuid.get(documentId) == document :
                "Tried to update document but the given document was a different object";
        final CloudElementProvider elementProvider = providersByDocument.get(document);
        if (elementProvider != null) {
            elementProvider.setSource(daemonThreadLoader);
        }
        metadataByDocument.put(document, summary);
        if (telemetry != null) {
            ProfileSession session = telemetry.profiler.startSession("documentUpdated", "Document Store");
            session.add("Document ID", documentId.toString());
            session.add("Document Name", document.getName());
            session.add("Document Type", document.getDocumentType().humanReadableName);
            session.add("Document URN", document.getURN().toString());
            session.add("Cloud Folder Id", String.valueOf(summary.parentIdOnServer));
            session.add("Document Revision", String.valueOf(summary.cloudRevision));
        }
        return new CloudAwareDocument(document, summary, daemonThreadLoader);
    }

    /** Return true if no document with the original URN of this XML is already in memory */
    private static boolean isUrnAvailable(Element element) {
        // The original XML is cloned, so the element being checked is not the one handed to the
        // URN-assigning call.
        URN uniqueURN = URN.generateUniqueLocalURN();
        final URN urn = PrivateApiUtilities.assignNewDocumentUrnAndGetOriginalUrn((Element) element.clone(), uniqueURN);
        return DocumentUtilities.getDocumentFromMemoryByURN(urn) == null;
    }

    /**
     * Three paths are possible. If this store is still uploading the UUID, that instance is
     * returned as it stands, with no update queued and no metadata recorded. If the UUID is known
     * in memory, the document is refreshed. Otherwise a new document is built from update.element.
     */
    public synchronized AnnotatedPluginDocument createDocument(final DocumentSync update, RunnableGroup group) throws RemoteObjectCorrupted {
        if (update.element == null) {
            throw new IllegalArgumentException("Summary element must not be null");
        }
        UUID documentId = update.info.id;
        AnnotatedPluginDocument document = uploadingByUuid.get(documentId);

        String creationType;
        if (document != null) {
            Logs.info("Found document that was still being uploaded, using that for " + documentId);
            creationType = "Reuse uploading";
        } else {
            document = documentsByUuid.get(documentId);
            if (CloudPreferences.isDebugLogging()) {
                Logs.fine("Cloud: " + (document == null ? "Creating" : "Recovering") + " document " + documentId);
            }
            if (document == null) {
                CloudElementProvider elementProvider = new CloudElementProvider(update.client);
                document = recreateDocument(update, elementProvider);
                creationType = "New instance";
            } else {
                refreshDocument(update, document);
                creationType = "Reused from memory";
            }
            // applyUpdate is not run here; it is added to the group under a final copy of the
            // reference so the lambda can capture it.
            final AnnotatedPluginDocument documentToUpdate = document;
            group.add("Update new document", () -> update.applyUpdate(documentToUpdate));
            // This must come after refreshDocument, which compares the previous metadata's
            // revision with the incoming one before it is overwritten.
            metadataByDocument.put(document, update.info);
            storedDocuments.add(document);

        }
        if (telemetry != null) {
            ProfileSession session = telemetry.profiler.startSession("createDocument", "Document Store");
            session.add("Document ID", documentId.toString());
            session.add("Document Name", document.getName());
            session.add("Document Type", document.getDocumentType().humanReadableName);
            session.add("Document URN", document.getURN().toString());
            session.add("Cloud Folder Id", String.valueOf(update.info.parentIdOnServer));
            session.add("Document Revision", String.valueOf(update.info.cloudRevision));
            session.add("Creation type", creationType);
        }
        return document;
    }

    /**
     * The document is created with a null URN argument; the assertion checks that the XML's
     * original URN is not already held by a document in memory.
     */
    private static AnnotatedPluginDocument recreateDocument(DocumentSync update, CloudElementProvider elementProvider) throws RemoteObjectCorrupted {
        AnnotatedPluginDocument document;
        try {
            assert isUrnAvailable(update.element);
            document = DocumentUtilities.createAnnotatedPluginDocument(update.element, elementProvider, (URN) null);
        } catch (XMLSerializationException e) {
            throw new RemoteObjectCorrupted("Document does not appear to be valid: " + update.info.id, e);
        }
        documentsByUuid.put(update.info.id, document);
        providersByDocument.put(document, elementProvider);
        return document;
    }

    /**
     * The provider is redirected to the sync's client on every call, even when the revision is
     * unchanged.
     */
    private static void refreshDocument(DocumentSync update, AnnotatedPluginDocument document) {
        providersByDocument.get(document).setSource(update.client);
        final CloudDocumentInfo oldMetadata = metadataByDocument.get(document);
        // For example, stored revision 3 with incoming revision 3 keeps the current XML; incoming
        // revision 4, or no stored metadata at all, makes documentChanged receive the new element.
        if (oldMetadata == null || oldMetadata.cloudRevision != update.info.cloudRevision) {
            // Swap the XML root when the revision is unknown or has changed
            document.documentChanged(update.element);
        }
    }

    /** Update the metadata for a document */
    public synchronized void updateMetadata(AnnotatedPluginDocument document, CloudDocumentInfo summary) {
        // Only documents that already went through onUploaded or createDocument may be updated;
        // the assertions fire only with -ea.
        assert storedDocuments.contains(document);
        assert metadataByDocument.containsKey(document);
        metadataByDocument.put(document, summary);
    }

    /** Return a data source for documents obtained via {@link DocumentStore#getAllDocuments()} */
    public synchronized CloudElementProvider getElementProvider(AnnotatedPluginDocument document) {
        assert storedDocuments.contains(document);
        CloudElementProvider documentsElementProvider = providersByDocument.get(document);
        // A document that is registered but not yet uploaded has no provider yet, and asking for
        // one throws here.
        if (documentsElementProvider == null) {
            throw new IllegalStateException("Element provider for " + document.getName() + " could not be found");
        }
        return documentsElementProvider;
    }

    /**
     * Deletion takes precedence over every other state in getStateOf, and nothing in this class
     * removes entries from this set.
     */
    public synchronized void markDeleted(AnnotatedPluginDocument document) {
        deletedDocuments.add(document);
    }

    /** Remove a permanently deleted document from the documents held by this store */
    public synchronized void removePermanentlyDeleted(AnnotatedPluginDocument document) {
        // Only the stored set is updated, so a document that was also marked deleted still reports
        // the deleted state afterwards.
        assert document.getDatabase() == null : "Documents passed to this method must be permanently deleted, and have a null database";
        boolean result = storedDocuments.remove(document);
        Logs.fine("Cloud: Permanently deleted a document: '" + document.getName() + "' (urn=" + document.getURN() + ")");
        // The check follows the log line, so the deletion is logged even when the document was not
        // part of this store.
        assert result : "Deleted document was not part of this database";
    }

    /** Return all the documents obtained by this cloud client still present in the class loader */
    public Collection<CloudAwareDocument> getAllDocuments() {
        // Each stored document goes through getStateOf, so deleted documents are dropped; because
        // every call opens a telemetry session when profiling is on, this produces one session per
        // stored document.
        return storedDocuments.stream()
                .map(this::getStateOf)
                .filter(state -> state.tag == CloudLocalDocumentState.Tag.FOUND)
                .map(CloudLocalDocumentState::getCloudDocument)
                .collect(Collectors.toList());
    }

    /**
     * The UUID is resolved through the shared static map, but getStateOf returns not found unless
     * the document is in this store's own sets.
     */
    public synchronized CloudLocalDocumentState getDocumentState(UUID uuid) {
        return getStateOf(documentsByUuid.get(uuid));
    }

    /**
     * Any document in memory can be found by URN; one that this store never stored, deleted or
     * uploaded comes back as not found.
     */
    public synchronized CloudLocalDocumentState getDocumentStateByUrn(URN urn) {
        return getStateOf(DocumentUtilities.getDocumentFromMemoryByURN(urn));
    }

    /** Return a {@link CloudLocalDocumentState} for the supplied document, without contacting the server */
    private CloudLocalDocumentState getStateOf(@Nullable AnnotatedPluginDocument document) {
        // Checks run in a fixed order: deleted, then uploading, then not stored, then found. A
        // document that is both deleted and uploading therefore reports deleted.
        if (document == null) {
            return CloudLocalDocumentState.notFound();
        }
        DatabaseService database = document.getDatabase();
        final boolean isDeleted = deletedDocuments.contains(document);
        if (telemetry != null) {
            ProfileSession session = telemetry.profiler.startSession("get", "Document Store");
            session.add("Document Name", document.getName());
            session.add("Document Type", document.getDocumentType().humanReadableName);
            session.add("Document URN", document.getURN().toString());
            session.add("Document Database", database == null ? "null" : database.getFullPath());
            session.add("Is deleted from this store", String.valueOf(isDeleted));
        }
        if (isDeleted) {
            return CloudLocalDocumentState.deleted(document);
        }
        // The check is on values because uploadingByUuid is keyed by UUID; weak values compare by
        // identity.
        if (uploadingByUuid.containsValue(document)) {
            return CloudLocalDocumentState.uploading(document);
        }
        if (!storedDocuments.contains(document)){
            return CloudLocalDocumentState.notFound();
        }
        // A stored document must still belong to a database; one that was permanently deleted but
        // not passed to removePermanentlyDeleted reaches this exception.
        if (database == null) {
            throw new IllegalStateException("Documents in this store should not have a null database");
        }
        CloudDocumentInfo metadata = metadataByDocument.get(document);
        CloudElementProvider elementProvider = providersByDocument.get(document);
        Preconditions.checkNotNull(metadata, "Metadata was cleaned up while document was still active");
        Preconditions.checkNotNull(elementProvider, "ElementProvider was cleaned up while document was still active");
        // The returned state carries the provider's current source, which may differ from the
        // loader originally used if onUpdated or refreshDocument has since redirected it.
        return CloudLocalDocumentState.found(new CloudAwareDocument(document, metadata, elementProvider.getSource()));
    }

    /**
     * The callback updates the local document before its metadata is replaced with the move
     * target; the nested synchronized call to updateMetadata re-enters the lock already held.
     */
    public synchronized void completeMove(CloudAwareDocument document, SyncTarget update) {
        assert update.isPresent : "Document must be moved successfully on cloud before it can be processed!";
        update.callback.updateDocument(document.document);
        updateMetadata(document.document, update.target);
    }

    public void close() {
        closed.set(true);
    }
}
