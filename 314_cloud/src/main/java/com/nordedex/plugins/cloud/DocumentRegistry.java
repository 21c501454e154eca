/*
 * Links each cloud document id, upload result and move result to one in-memory
 * AnnotatedPluginDocument, and computes the local state of each document. Three static weak maps,
 * shared by every instance, hold the id-to-document, document-to-provider and document-to-metadata
 * links. Per-instance weak sets track uploads in progress, deletions and documents this instance
 * has finished registering. An upload calls registerUploading first and onUploaded once metadata
 * comes back, while documents arriving from the server go through getOrCreateDocument.
 * computeState then picks not found, deleted, uploading or found from those sets, checked in that
 * order.
 */
package com.nordedex.plugins.cloud;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.cloud.client.CloudDocumentSource;
import com.nordedex.plugins.cloud.client.exceptions.RemoteObjectCorrupted;
import com.nordedex.plugins.cloud.primitives.CloudLocalDocumentState;
import com.nordedex.plugins.cloud.primitives.DocumentHandle;
import com.nordedex.plugins.cloud.primitives.DocumentMetadata;
import com.nordedex.plugins.cloud.primitives.FolderElementProvider;
import com.nordedex.plugins.cloud.workspace.Workspace;
import com.nordedex.plugins.cloud.workspace.results.MoveResult;
import com.nordedex.plugins.cloud.workspace.results.UploadSummary;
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
 * A central clearing house for converting all the various handles for documents to and from {@link AnnotatedPluginDocument} objects.
 * <p><p>
 * If you get a {@link UploadSummary}, {@link DocumentHandle}, or a {@link MoveResult} and need to find the corresponding
 * {@link AnnotatedPluginDocument} object, THIS is the class you need to consult
 */
public final class DocumentRegistry {

    /**
     * Weak values: an entry lasts only while the document is referenced elsewhere, so an id seen
     * earlier can later map to null.
     */
    private static final Map<UUID, AnnotatedPluginDocument> documentsById = new MapMaker().weakValues().makeMap();
    /**
     * Guava weak keys compare by identity, so two equal but distinct document objects are separate
     * keys.
     */
    private static final Map<AnnotatedPluginDocument, FolderElementProvider> elementProvidersByDocument = new MapMaker().weakKeys().makeMap();
    private static final Map<AnnotatedPluginDocument, DocumentMetadata> metadataByDocument = new MapMaker().weakKeys().makeMap();

    /**
     * Holds documents between registerUploading and onUploaded; computeState reports these as
     * uploading.
     */
    private final Map<UUID, AnnotatedPluginDocument> uploadingById = new MapMaker().weakValues().makeMap();
    private final Set<AnnotatedPluginDocument> deletedDocuments = Collections.newSetFromMap(new MapMaker().weakKeys().makeMap());
    private final AtomicBoolean disposed = new AtomicBoolean(false);

    /**
     * Documents registered through onUploaded or getOrCreateDocument; anything else that is not
     * deleted or uploading is reported as not found.
     */
    private final Set<AnnotatedPluginDocument> knownDocuments = Collections.newSetFromMap(new MapMaker().weakKeys().makeMap());

    //should be called as soon as we start uploading
    public synchronized void registerUploading(AnnotatedPluginDocument document, UUID id) {
        // An id already bound to the same object makes the call a no-op, so a repeated
        // registration is harmless.
        AnnotatedPluginDocument existing = documentsById.get(id);
        if(existing != null) {
            if(existing != document) {
                assert false : "Attempted to insert an AnnotatedPluginDocument object that is different to the existing object";
            }else {
                return;
            }
        }

        uploadingById.put(id, document);
        documentsById.put(id, document);
    }

    /**
     * Requires the id to still map to a live document, otherwise checkNotNull throws; the document
     * then leaves the uploading map and joins the known set.
     */
    public synchronized DocumentHandle onUploaded(DocumentMetadata metadata, CloudDocumentSource uploadParent) {
        UUID id = metadata.id;

        AnnotatedPluginDocument uploading = documentsById.get(id);
        Preconditions.checkNotNull(uploading, id + " could not be found after uploading.");

        FolderElementProvider provider = elementProvidersByDocument.get(uploading);
        // A document uploaded before keeps its provider object, which is repointed to the new
        // folder rather than replaced.
        if(provider == null) {
            provider = new FolderElementProvider(uploadParent);

            documentsById.put(id, uploading);
            elementProvidersByDocument.put(uploading, provider);
        }else {
            provider.setFolder(uploadParent);
        }

        // The provider is installed before the cache is cleared, so nothing cached under the
        // previous provider survives the swap.
        uploading.setPluginDocumentElementProvider(provider, true);
        uploading.clearInternalDocumentCache();
        metadataByDocument.put(uploading, metadata);

        uploadingById.remove(id);

        knownDocuments.add(uploading);

        return new DocumentHandle(uploading, metadata, uploadParent);
    }

    /**
     * Only the folder and metadata change; a document without a provider still gets its metadata,
     * and the handle carries newParent either way.
     */
    public synchronized DocumentHandle onUpdated(AnnotatedPluginDocument document, DocumentMetadata updated, CloudDocumentSource newParent) {
        assert knownDocuments.contains(document);

        UUID id = updated.id;
        assert documentsById.get(id) == document : "Tried to update document but the given document was a different object";

        FolderElementProvider provider = elementProvidersByDocument.get(document);
        if(provider != null) {
            provider.setFolder(newParent);
        }
        metadataByDocument.put(document, updated);

        return new DocumentHandle(document, updated, newParent);
    }

    /**
     * Called only inside an assertion, so it runs only when assertions are enabled; assigning a
     * throwaway URN to a copy exposes the element's original URN for the in-memory lookup.
     */
    private static boolean isUrnAvailable(Element documentElement) {
        Element copy = (Element)documentElement.clone(); //assignNewDocumentUrnAndGetOriginalUrn modifies the element
        URN newUrn = URN.generateUniqueLocalURN();
        URN original = PrivateApiUtilities.assignNewDocumentUrnAndGetOriginalUrn(copy, newUrn);
        AnnotatedPluginDocument inMemoryByUrn = DocumentUtilities.getDocumentFromMemoryByURN(original);
        return inMemoryByUrn == null;
    }

    /**
     * An in-progress upload wins and is returned untouched; otherwise an existing document is
     * updated or a new one created, and only those two paths schedule applyTo and record metadata.
     */
    public synchronized AnnotatedPluginDocument getOrCreateDocument(UploadSummary summary, Workspace workspace) throws RemoteObjectCorrupted {
        if(summary.element == null) {
            throw new IllegalArgumentException("Summary element must not be null");
        }

        UUID id = summary.metadata.id;
        AnnotatedPluginDocument document = uploadingById.get(id);
        if(document != null) {
            Logs.info("Found document that was still being uploaded, using that for " + id);
        }else {
            document = documentsById.get(id);
            boolean documentExists = document != null;
            if(!documentExists) {
                document = createDocument(summary, new FolderElementProvider(summary.folder));
            }else {
                updateDocument(summary, document);
            }

            // The lambda needs an effectively final local.
            final AnnotatedPluginDocument document1 = document;
            workspace.submit("Update new document", () -> summary.applyTo(document1));
            // Stored after updateDocument compares versions, so that comparison sees the previous
            // version.
            metadataByDocument.put(document, summary.metadata);

            knownDocuments.add(document);
        }
        return document;
    }

    /**
     * An XMLSerializationException becomes RemoteObjectCorrupted carrying the document id.
     */
    private static AnnotatedPluginDocument createDocument(UploadSummary summary, FolderElementProvider elementProvider) throws RemoteObjectCorrupted {
        AnnotatedPluginDocument document;
        try {
            assert isUrnAvailable(summary.element);
            document = DocumentUtilities.createAnnotatedPluginDocument(summary.element, elementProvider, (URN) null);
        } catch (XMLSerializationException e) {
            throw new RemoteObjectCorrupted("Document does not appear to be valid: " + summary.metadata.id , e);
        }
        // Both static maps get the new document so later lookups by id and by document object find
        // it.
        documentsById.put(summary.metadata.id, document);
        elementProvidersByDocument.put(document, elementProvider);
        return document;
    }

    private static void updateDocument(UploadSummary summary, AnnotatedPluginDocument existingDoc) {
        final FolderElementProvider existingElementProvider = elementProvidersByDocument.get(existingDoc);

        existingElementProvider.setFolder(summary.folder);
        DocumentMetadata existingInfo = metadataByDocument.get(existingDoc);
        // Stored version 3 against summary version 3 leaves the content alone but still repoints
        // the folder; version 4, or no stored metadata, reloads the element.
        if(existingInfo == null || existingInfo.version != summary.metadata.version) {
            existingDoc.documentChanged(summary.element);
        }
    }

    public synchronized void setMetadata(AnnotatedPluginDocument document, DocumentMetadata metadata) {
        assert knownDocuments.contains(document);
        assert metadataByDocument.containsKey(document);

        metadataByDocument.put(document, metadata);
    }

    /**
     * Throws IllegalStateException rather than returning null when no provider is recorded.
     */
    public synchronized FolderElementProvider getElementProvider(AnnotatedPluginDocument document) {
        assert knownDocuments.contains(document);
        FolderElementProvider provider = elementProvidersByDocument.get(document);
        if(provider == null) {
            throw new IllegalStateException("Element provider for " + document.getName() + " could not be found");
        }
        return provider;
    }

    public synchronized void markDeleted(AnnotatedPluginDocument document) {
        // No method here removes entries from this set, so a marked document stays reported as
        // deleted until it is garbage collected.
        deletedDocuments.add(document);
    }

    /**
     * Removes the document from the known set only; deletion status and the static maps are left
     * as they are.
     */
    public synchronized void purgeDeleted(AnnotatedPluginDocument document) {
        assert document.getDatabase() == null : "Documents passed to this method must be permanently deleted, and have a null database";
        knownDocuments.remove(document);
        Logs.fine("Cloud: Permanently deleted a document: '" + document.getName() + "' (urn=" + document.getURN() + ")");
    }

    /**
     * Each known document is run through computeState and only found ones are kept, so deleted and
     * uploading documents are excluded.
     */
    public Collection<DocumentHandle> getAllFoundDocuments() {
        return knownDocuments.stream()
                .map(this::computeState)
                .filter(r -> r.tag == CloudLocalDocumentState.Tag.FOUND)
                .map(CloudLocalDocumentState::getCloudDocument2)
                .collect(Collectors.toList());
    }

    public synchronized CloudLocalDocumentState getStateById(UUID id) {
        return computeState(documentsById.get(id));
    }

    public synchronized CloudLocalDocumentState getStateByUrn(URN urn) {
        return computeState(DocumentUtilities.getDocumentFromMemoryByURN(urn));
    }

    private CloudLocalDocumentState computeState(@Nullable AnnotatedPluginDocument document) {
        if(document == null) {
            return CloudLocalDocumentState.notFound();
        }

        DatabaseService database = document.getDatabase();

        // Order matters: a document that is both deleted and uploading reports deleted, and one
        // still uploading is reported even before it is known.
        if(deletedDocuments.contains(document)) {
            //the document has been marked as deleted
            return CloudLocalDocumentState.deleted(document);
        }else if(uploadingById.containsValue(document)) {
            //the document is registered but has not finished uploading
            return CloudLocalDocumentState.uploading(document);
        }else if(!knownDocuments.contains(document)) {
            //we have absolutely no information about this document
            return CloudLocalDocumentState.notFound();
        }

        // A known document with a null database is marked deleted and purged here, so later calls
        // stop at the deleted check.
        if(database == null) {
            Logs.warning("WARNING: Document '" + document.getName() + "' was found in the store, but had a null database indicating it has been deleted.");
            markDeleted(document);
            purgeDeleted(document);
            return CloudLocalDocumentState.deleted(document);
        }

        DocumentMetadata metadata = metadataByDocument.get(document);
        FolderElementProvider elementProvider = elementProvidersByDocument.get(document);

        // A found state needs both metadata and a provider; either missing throws a
        // NullPointerException.
        Preconditions.checkNotNull(metadata, "Metadata was cleaned up while document was still active");
        Preconditions.checkNotNull(elementProvider, "ElementProvider was cleaned up while document was still active");

        CloudDocumentSource source = elementProvider.getFolder();
        return CloudLocalDocumentState.found(new DocumentHandle(document, metadata, source));
    }

    public synchronized void onMoved(DocumentHandle moved, MoveResult result) {
        assert result.succeeded : "Document must be moved successfully on cloud before it can be processed!";

        // The target updates the document first; setMetadata then asserts the document is known
        // and already has metadata.
        result.target.updateDocument(moved.document);
        setMetadata(moved.document, result.metadata);
    }

    public void dispose() {
        disposed.set(true);
    }

}
