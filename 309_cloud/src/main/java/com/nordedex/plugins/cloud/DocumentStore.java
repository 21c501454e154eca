/*
 * Tracks which in-memory AnnotatedPluginDocument object stands for which cloud document, keyed by
 * the record's parentId UUID, along with each document's metadata and element provider. The id,
 * provider and metadata maps are static and shared by every store, while each store keeps its own
 * stored, uploading and deleted sets. All of these hold documents weakly, so unreferenced
 * documents drop out. A document enters either through registerDocument followed by
 * documentUploaded on upload, or through createDocument from a remote summary. stateOf then
 * classifies it for callers as deleted, uploading, found or not found.
 */
package com.nordedex.plugins.cloud;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.cloud.bootstrap.CloudBootstrap;
import com.nordedex.plugins.cloud.bootstrap.ProfileSpan;
import com.nordedex.plugins.cloud.client.DocumentData;
import com.nordedex.plugins.cloud.client.exceptions.RemoteObjectCorrupted;
import com.nordedex.plugins.cloud.primitives.CloudElementProvider;
import com.nordedex.plugins.cloud.primitives.CloudLocalDocumentState;
import com.nordedex.plugins.cloud.primitives.DocumentRecord;
import com.nordedex.plugins.cloud.primitives.LocalDocument;
import com.nordedex.plugins.cloud.workspace.NamedRunnableList;
import com.nordedex.plugins.cloud.workspace.model.FolderContext;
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

public final class DocumentStore {

    //Shared by all stores; documents are held weakly so they drop out once no longer in memory
    private static final Map<UUID, AnnotatedPluginDocument> documentsById = new MapMaker().weakValues().makeMap();
    /**
     * Weak keys in Guava's MapMaker compare by identity, so this map and the other document-keyed
     * maps and sets match only the very same document object, never an equal one.
     */
    private static final Map<AnnotatedPluginDocument, CloudElementProvider> elementProviders = new MapMaker().weakKeys().makeMap();
    /**
     * Holds the last known DocumentRecord per document; refreshDocument compares its size with an
     * incoming record to decide whether the content changed.
     */
    private static final Map<AnnotatedPluginDocument, DocumentRecord> metadataByDocument = new MapMaker().weakKeys().makeMap();
    /**
     * Documents this store considers present; stateOf reports FOUND only for members that are not
     * also deleted or uploading.
     */
    private final Set<AnnotatedPluginDocument> storedDocuments = Collections.newSetFromMap(new MapMaker().weakKeys().makeMap());

    //encodes a link between the id of the document and the AnnotatedPluginDocument it represents for documents that are uploading,
    // but we have not yet received metadata for. This allows us to reuse the document instance if it gets recreated locally
    private final Map<UUID, AnnotatedPluginDocument> uploadingDocuments = new MapMaker().weakValues().makeMap();

    /**
     * Documents marked deleted in this store. stateOf checks this set first, so a deleted mark
     * outranks uploading and stored, and permanentlyDelete does not clear it.
     */
    private final Set<AnnotatedPluginDocument> deletedDocuments = Collections.newSetFromMap(new MapMaker().weakKeys().makeMap());

    /**
     * When non-null, each operation opens a profiling span describing the document.
     */
    private final @Nullable CloudBootstrap tracer;
    private final AtomicBoolean closed = new AtomicBoolean(false);

    public DocumentStore(@Nullable CloudBootstrap tracer) {
        this.tracer = tracer;
    }

    /**
     * Registering the same object twice under an id is a no-op. A different object under a known
     * id fails the assertion, and with assertions off it replaces the mapping.
     */
    public synchronized void registerDocument(AnnotatedPluginDocument document, UUID id) {
        AnnotatedPluginDocument registeredDocument = documentsById.get(id);
        if (registeredDocument != null) {
            if (registeredDocument == document) {
                return; //no-op
            }
            assert false : "Attempted to insert an AnnotatedPluginDocument object that is different to the existing object";
        }
        // Recorded as uploading so that createDocument reuses this instance, and stateOf reports
        // it as uploading, until documentUploaded clears the entry.
        uploadingDocuments.put(id, document);
        if (tracer != null) {
            ProfileSpan span = tracer.cloudService.startSpan("registerDocument", "Document Store");
            span.setAttribute("Document ID", id.toString());
            span.setAttribute("Document Name", document.getName());
            span.setAttribute("Document Type", document.getDocumentType().humanReadableName);
            span.setAttribute("Document URN", document.getURN().toString());
        }
        documentsById.put(id, document);
    }

    /**
     * Requires an earlier registerDocument for result.parentId, otherwise checkNotNull throws. The
     * document gets a provider holding the uploaded data, reusing and updating an existing
     * provider if there is one. Its cached content is cleared, its metadata stored, and it moves
     * from uploading to stored, so stateOf now reports it FOUND.
     */
    public synchronized LocalDocument documentUploaded(DocumentRecord result, DocumentData data) {
        UUID id = result.parentId;
        AnnotatedPluginDocument document = documentsById.get(id);
        Preconditions.checkNotNull(document, id + " could not be found after uploading.");

        CloudElementProvider elementProvider = elementProviders.get(document);
        if (elementProvider == null) {
            elementProvider = new CloudElementProvider(data);
            documentsById.put(id, document);
            elementProviders.put(document, elementProvider);
        } else {
            elementProvider.setData(data);
        }
        document.setPluginDocumentElementProvider(elementProvider, true);
        document.clearInternalDocumentCache();
        metadataByDocument.put(document, result);

        uploadingDocuments.remove(id);
        storedDocuments.add(document);
        if (tracer != null) {
            ProfileSpan span = tracer.cloudService.startSpan("registeredDocumentUploaded", "Document Store");
            span.setAttribute("Document ID", id.toString());
            span.setAttribute("Document Name", document.getName());
            span.setAttribute("Document Type", document.getDocumentType().humanReadableName);
            span.setAttribute("Document URN", document.getURN().toString());
            span.setAttribute("Cloud Folder Id", String.valueOf(result.id));
            span.setAttribute("Document Revision", String.valueOf(result.size));
        }
        return new LocalDocument(document, result, data);
    }

    /**
     * Used for a document this store already holds; the assertions check that it is stored here
     * and that parentId still maps to the same object. Only the provider data and the metadata
     * change. If no provider exists, the new data is kept only in the returned LocalDocument.
     */
    public synchronized LocalDocument documentUpdated(AnnotatedPluginDocument document, DocumentRecord result, DocumentData data) {
        assert storedDocuments.contains(document);
        UUID id = result.parentId;
        assert documentsById.get(id) == document : "Tried to update document but the given document was a different object";
        CloudElementProvider elementProvider = elementProviders.get(document);
        if (elementProvider != null) {
            elementProvider.setData(data);
        }
        metadataByDocument.put(document, result);

        if (tracer != null) {
            ProfileSpan span = tracer.cloudService.startSpan("documentUpdated", "Document Store");
            span.setAttribute("Document ID", id.toString());
            span.setAttribute("Document Name", document.getName());
            span.setAttribute("Document Type", document.getDocumentType().humanReadableName);
            span.setAttribute("Document URN", document.getURN().toString());
            span.setAttribute("Cloud Folder Id", String.valueOf(result.id));
            span.setAttribute("Document Revision", String.valueOf(result.size));
        }
        return new LocalDocument(document, result, data);
    }

    /**
     * @return true if no document with the summary's original URN is currently in memory
     */
    private static boolean isNotInMemory(Element summary) {
        // Called only from an assertion, so this clone and lookup run only when assertions are
        // enabled.
        Element clone = (Element) summary.clone();

        //a fresh URN is assigned to the clone so the original summary is left untouched
        URN originalURN = PrivateApiUtilities.assignNewDocumentUrnAndGetOriginalUrn(clone, URN.generateUniqueLocalURN());

        //this will return null if not in memory, or the document does not exist
        return DocumentUtilities.getDocumentFromMemoryByURN(originalURN) == null;
    }

    /**
     * Resolves a remote folder entry to a document object in one of three ways. An instance still
     * uploading under parentId is returned untouched. One already known by id is refreshed with
     * the new remote data. Otherwise a new document is built from the summary XML. In the last two
     * cases, applying the update is queued on initializationTasks rather than run here, and the
     * descriptor becomes the stored metadata.
     */
    public synchronized AnnotatedPluginDocument createDocument(FolderContext context, NamedRunnableList initializationTasks) throws RemoteObjectCorrupted {
        // A null summary is rejected even on the reuse path, before any lookup.
        if (context.xml == null) {
            throw new IllegalArgumentException("Summary element must not be null");
        }

        UUID id = context.descriptor.parentId;
        AnnotatedPluginDocument document = uploadingDocuments.get(id);
        String validationOutcome;
        // On this path neither the metadata nor the stored set changes; documentUploaded fills
        // them in when the upload ends.
        if (document != null) {
            //the document is still uploading, so we can reuse it
            Logs.info("Found document that was still being uploaded, using that for " + id);
            validationOutcome = "Reuse uploading";
        } else {
            document = documentsById.get(id);
            if (CloudPreferences.isDebugLoggingEnabled()) {
                Logs.fine("Cloud: " + (document == null ? "Creating" : "Recovering") + " document " + id);
            }
            if (document == null) {
                document = createDocumentFromSummary(context, new CloudElementProvider(context.remoteFolder));
                validationOutcome = "New instance";
            } else {
                // Runs before the metadata put below, so refreshDocument compares against the
                // previous record rather than the new one.
                refreshDocument(context, document);
                validationOutcome = "Reused from memory";
            }
            // A final copy, because the lambda cannot capture the reassigned local variable.
            AnnotatedPluginDocument finalDocument = document;
            initializationTasks.add("Update new document", () -> context.applyUpdate(finalDocument));
            metadataByDocument.put(document, context.descriptor);
            storedDocuments.add(document);
        }
        if (tracer != null) {
            ProfileSpan span = tracer.cloudService.startSpan("createDocument", "Document Store");
            span.setAttribute("Document ID", id.toString());
            span.setAttribute("Document Name", document.getName());
            span.setAttribute("Document Type", document.getDocumentType().humanReadableName);
            span.setAttribute("Document URN", document.getURN().toString());
            span.setAttribute("Cloud Folder Id", String.valueOf(context.descriptor.id));
            span.setAttribute("Document Revision", String.valueOf(context.descriptor.size));
            span.setAttribute("Creation type", validationOutcome);
        }
        return document;
    }

    /**
     * Records the new document in the shared id and provider maps so that later lookups and
     * refreshDocument can find it. Invalid XML surfaces as RemoteObjectCorrupted naming the
     * parentId.
     */
    private static AnnotatedPluginDocument createDocumentFromSummary(FolderContext context, CloudElementProvider elementProvider) throws RemoteObjectCorrupted {
        AnnotatedPluginDocument document;
        try {
            assert isNotInMemory(context.xml);

            //a null URN lets a new one be assigned to the document
            document = DocumentUtilities.createAnnotatedPluginDocument(context.xml, elementProvider, (URN) null);

        } catch (XMLSerializationException e) {
            throw new RemoteObjectCorrupted("Document does not appear to be valid: " + context.descriptor.parentId, e);
        }
        documentsById.put(context.descriptor.parentId, document);
        elementProviders.put(document, elementProvider);

        return document;
    }

    /**
     * Assumes a provider is already registered for the document, which both
     * createDocumentFromSummary and documentUploaded ensure. The provider always takes the new
     * remote data. documentChanged fires only when no record exists or the stored size differs: an
     * old size of 3 and a new size of 3 skips it, while a new size of 4 triggers it.
     */
    private static void refreshDocument(FolderContext res, AnnotatedPluginDocument doc) {
        elementProviders.get(doc).setData(res.remoteFolder);

        DocumentRecord old = metadataByDocument.get(doc);
        if (old == null || !(old.size == res.descriptor.size)) {
            doc.documentChanged(res.xml);
        }
    }

    /**
     * Updates the metadata for this document if we already know about it
     */
    public synchronized void setMetadata(AnnotatedPluginDocument document, DocumentRecord result) {
        assert storedDocuments.contains(document);
        assert metadataByDocument.containsKey(document);
        metadataByDocument.put(document, result);
    }

    /**
     * Asserts that the document belongs to this store, then throws IllegalStateException if the
     * shared map has no provider for it.
     */
    public synchronized CloudElementProvider getElementProvider(AnnotatedPluginDocument document) {
        assert storedDocuments.contains(document);
        CloudElementProvider elementProvider = elementProviders.get(document);
        if (elementProvider == null) {
            throw new IllegalStateException("Element provider for " + document.getName() + " could not be found");
        }
        return elementProvider;
    }

    public synchronized void markDeleted(AnnotatedPluginDocument document) {
        deletedDocuments.add(document);
    }

    /**
     * Removes the document from the stored set only; a deleted mark stays, so stateOf keeps
     * reporting it as deleted.
     */
    public synchronized void permanentlyDelete(AnnotatedPluginDocument document) {
        assert document.getDatabase() == null : "Documents passed to this method must be permanently deleted, and have a null database";
        storedDocuments.remove(document);
        Logs.fine("Cloud: Permanently deleted a document: '" + document.getName() + "' (urn=" + document.getURN() + ")");
    }

    /**
     * Runs every stored document through stateOf and keeps only FOUND results, so deleted and
     * uploading documents are left out.
     */
    public Collection<LocalDocument> getStoredDocuments() {
        return storedDocuments.stream()
                .map(this::stateOf)
                .filter(it -> it.tag == CloudLocalDocumentState.Tag.FOUND)
                .map(CloudLocalDocumentState::getLocalDocument).collect(Collectors.toList());
    }

    public synchronized CloudLocalDocumentState getStateById(UUID id) {
        return stateOf(documentsById.get(id));
    }

    /**
     * The URN lookup covers any document in memory, but stateOf reports not found unless this
     * store holds it as stored, uploading or deleted.
     */
    public synchronized CloudLocalDocumentState getStateByUrn(URN urn) {
        return stateOf(DocumentUtilities.getDocumentFromMemoryByURN(urn));
    }

    /**
     * Checks in a fixed order: null, deleted, uploading, not stored, then found. The uploading
     * check scans the map's values one by one. A found document must have both metadata and a
     * provider. A null database is only logged and still yields FOUND with the provider's current
     * data.
     */
    private CloudLocalDocumentState stateOf(@Nullable AnnotatedPluginDocument document) {
        if (document == null) {
            return CloudLocalDocumentState.notFound();
        } else {

            DatabaseService database = document.getDatabase();
            boolean isDeleted = deletedDocuments.contains(document);
            if (tracer != null) {
                ProfileSpan span = tracer.cloudService.startSpan("get", "Document Store");
                span.setAttribute("Document Name", document.getName());
                span.setAttribute("Document Type", document.getDocumentType().humanReadableName);
                span.setAttribute("Document URN", document.getURN().toString());
                span.setAttribute("Document Database", database == null ? "null" : database.getFullPath());
                span.setAttribute("Is deleted from this store", String.valueOf(isDeleted));
            }
            if (isDeleted) {
                return CloudLocalDocumentState.deleted(document);
            } else if (uploadingDocuments.containsValue(document)) {
                return CloudLocalDocumentState.uploading(document);
            } else if (!storedDocuments.contains(document)) {
                return CloudLocalDocumentState.notFound();
            } else {
                if (database == null) {
                    Logs.warning("WARNING: Document '" + document.getName() + "' was found in the store, but had a null database indicating it has been deleted.");
                }

                DocumentRecord metadata = metadataByDocument.get(document);
                CloudElementProvider elementProvider = elementProviders.get(document);

                Preconditions.checkNotNull(metadata, "Metadata was cleaned up while document was still active");
                Preconditions.checkNotNull(elementProvider, "ElementProvider was cleaned up while document was still active");

                return CloudLocalDocumentState.found(new LocalDocument(document, metadata, elementProvider.getData()));
            }
        }
    }

    /**
     * Applies the move through syncTarget's updater, then stores its descriptor as metadata.
     * setMetadata re-enters this same monitor, which Java's reentrant locks allow.
     */
    public synchronized void completeMove(LocalDocument local, SyncTarget syncTarget) {
        assert syncTarget.requiresUpdater : "Document must be moved successfully on cloud before it can be processed!";
        syncTarget.updater.updateDocument(local.document);
        setMetadata(local.document, syncTarget.descriptor);
    }

    public void close() {
        closed.set(true);
    }
}
