package com.nordedex.plugins.cloud;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.cloud.client.RemoteObjectData;
import com.nordedex.plugins.cloud.client.exceptions.RemoteObjectCorrupted;
import com.nordedex.plugins.cloud.primitives.CloudElementProvider;
import com.nordedex.plugins.cloud.primitives.CloudLocalDocumentState;
import com.nordedex.plugins.cloud.primitives.DocumentMetadata;
import com.nordedex.plugins.cloud.primitives.DocumentRecord;
import com.nordedex.plugins.cloud.workspace.CallbackRegistry;
import com.nordedex.plugins.cloud.workspace.dto.DocumentContext;
import com.nordedex.plugins.cloud.workspace.dto.UpdateRequest;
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
 * Tracks all information relating to AnnotatedPluginDocuments that are being used by the cloud sync plugins.
 * This includes things like the {@link CloudElementProvider},
 * cloud {@link DocumentMetadata} and all the up-to-date AnnotatedPluginDocuments that exist in the current Geneious session.
 */
@SuppressWarnings("WeakerAccess")
public final class CloudDocumentCache {

    /**
     * Keyed by cloud folder id; weak values let a document drop out once nothing else holds it, so
     * a lookup here may return null even for an id seen before.
     */
    private static final Map<UUID, AnnotatedPluginDocument> documentsById = new MapMaker().weakValues().makeMap();
    /**
     * Weak keys tie the provider's lifetime to the document, so entries vanish with the document
     * and need no explicit removal.
     */
    private static final Map<AnnotatedPluginDocument, CloudElementProvider> elementProviders = new MapMaker().weakKeys().makeMap();
    private static final Map<AnnotatedPluginDocument, DocumentMetadata> documentMetadata = new MapMaker().weakKeys().makeMap();

    /* Documents that have been witnessed in this session. */
    private final Set<AnnotatedPluginDocument> activeDocuments = Collections.newSetFromMap(new MapMaker().weakKeys().makeMap());

    /* Documents that are in the process of being uploaded */
    private final Map<UUID, AnnotatedPluginDocument> uploadingDocuments = new MapMaker().weakValues().makeMap();

    /** Documents that have been removed from the cloud */
    private final Set<AnnotatedPluginDocument> removedDocuments = Collections.newSetFromMap(new MapMaker().weakKeys().makeMap());

    private final AtomicBoolean disposed = new AtomicBoolean(false);

    /**
     * Registers a document that is about to be uploaded under the given id.
     */
    public synchronized void registerDocument(AnnotatedPluginDocument document, UUID id) {
        // Registering the same object twice under one id is a no-op; a different object under a
        // taken id is a logic error that only trips with assertions enabled, and otherwise the new
        // object replaces the old.
        AnnotatedPluginDocument existing = documentsById.get(id);
        if(existing != null) {
            if(existing == document) {
                return;
            } else {
                assert false: "Attempted to insert an AnnotatedPluginDocument object that is different to the existing object";
            }
        }
        // The document goes into both maps so that a listing arriving before the upload finishes
        // resolves to this same object instead of building a duplicate.
        uploadingDocuments.put(id, document);
        documentsById.put(id, document);
    }

    /**
     * A version of the document has been put in the cloud after uploading. Update all metadata.
     */
    public synchronized DocumentRecord documentUploaded(DocumentMetadata newState, RemoteObjectData folder) {
        UUID folderId = newState.id;
        AnnotatedPluginDocument doc = documentsById.get(folderId);
        // Only documents passed to registerDocument first can complete an upload; an unknown id
        // fails here before any map is touched.
        Preconditions.checkNotNull(doc, folderId + " could not be found after uploading.");

        CloudElementProvider elementProvider = elementProviders.get(doc);
        if(elementProvider == null) {
            elementProvider = new CloudElementProvider(folder);
            documentsById.put(folderId, doc);
            elementProviders.put(doc, elementProvider);
        } else {
            elementProvider.setCloudDocument(folder);
        }
        // The provider must be attached and the internal cache cleared before metadata is
        // recorded, so the document reads its contents from the new cloud copy.
        doc.setPluginDocumentElementProvider(elementProvider, true);
        doc.clearInternalDocumentCache();

        documentMetadata.put(doc, newState);
        // Leaving the uploading map is what moves computeState from UPLOADING to FOUND for this
        // document.
        uploadingDocuments.remove(folderId);
        activeDocuments.add(doc);

        return new DocumentRecord(doc, newState, folder);
    }

    /**
     * Updates the local cache with a new version of an AnnotatedPluginDocument
     */
    public synchronized DocumentRecord documentUpdated(AnnotatedPluginDocument localDocument, DocumentMetadata newState, RemoteObjectData cloudDocument) {
        // Only documents already made active by an upload or by getOrCreateDocument may be
        // updated; both asserts only run with assertions enabled.
        assert activeDocuments.contains(localDocument);

        UUID folderId = newState.id;
        assert documentsById.get(folderId) == localDocument : "Tried to update document but the given document was a different object";

        CloudElementProvider elementProvider = elementProviders.get(localDocument);
        if (elementProvider != null) {
            elementProvider.setCloudDocument(cloudDocument);
        }
        documentMetadata.put(localDocument, newState);

        return new DocumentRecord(localDocument, newState, cloudDocument);
    }

    /**
     * Works on a clone because assigning a fresh URN rewrites the element, and the caller still
     * needs the original. True when no document in memory already holds the element's URN.
     */
    private static boolean isUrnAvailable(Element xmlElement) {
        Element copyToMessWithUrn = (Element) xmlElement.clone();
        URN newUrn = URN.generateUniqueLocalURN();
        URN originalUrn = PrivateApiUtilities.assignNewDocumentUrnAndGetOriginalUrn(copyToMessWithUrn, newUrn);
        AnnotatedPluginDocument sanityDoc = DocumentUtilities.getDocumentFromMemoryByURN(originalUrn);
        return sanityDoc == null;
    }

    /**
     * Returns a document for the given context. Different strategies apply to try to reuse existing documents if they
     * exist as much as possible.
     *
     * @param context The document to get/create an {@link AnnotatedPluginDocument} for.
     * @param callbackRegistry Callback registry so that the document can register itself to be updated
     * @return The {@link AnnotatedPluginDocument} corresponding to the given context
     * @throws RemoteObjectCorrupted If unable to create a document because its contents are not valid geneious xml
     */
    public synchronized AnnotatedPluginDocument getOrCreateDocument(DocumentContext context, CallbackRegistry callbackRegistry) throws RemoteObjectCorrupted {
        // Both creating and refreshing a document need the summary element.
        if (context.xmlElement == null) {
            throw new IllegalArgumentException("Summary element must not be null");
        }

        UUID uploadToken = context.folder.id;
        // An upload in flight wins: the local object is reused unchanged, and no callback or
        // metadata is recorded, since documentUploaded will do that.
        AnnotatedPluginDocument doc = uploadingDocuments.get(uploadToken);
        if (doc != null) {
            Logs.info("Found document that was still being uploaded, using that for " + uploadToken);
        } else {
            doc = documentsById.get(uploadToken);
            if (doc == null) {
                CloudElementProvider elementProvider = new CloudElementProvider(context.clientFolder);
                doc = createDocument(context, elementProvider);
            } else {
                refreshDocument(context, doc);
            }
            AnnotatedPluginDocument finalDocument = doc;
            // Captured in an effectively final copy because doc is reassigned above and a lambda
            // cannot capture it.
            callbackRegistry.register("Update new document", () -> context.applyUpdate(finalDocument));

            // Recorded after refreshDocument, which compares the old revision with the incoming
            // one; storing first would hide every change.
            documentMetadata.put(doc, context.folder);
            activeDocuments.add(doc);
        }
        return doc;
    }

    /**
     * Creates an actual {@link AnnotatedPluginDocument} from the xml summary element.
     *
     * @param element The context holding the xml summary element of the document
     * @param elementProvider An element provider that allows the document contents to be retrieved
     * @throws RemoteObjectCorrupted if the given {@code element} is not a valid geneious document summary
     */
    private static AnnotatedPluginDocument createDocument(DocumentContext element, CloudElementProvider elementProvider) throws RemoteObjectCorrupted {
        AnnotatedPluginDocument newDocument;
        try {
            // Runs only with assertions on; catches a second in-memory document being created for
            // the same URN.
            assert isUrnAvailable(element.xmlElement);
            newDocument = DocumentUtilities.createAnnotatedPluginDocument(element.xmlElement, elementProvider, (URN) null);
        } catch (XMLSerializationException e) {
            throw new RemoteObjectCorrupted("Document does not appear to be valid: " + element.folder.id, e);
        }
        documentsById.put(element.folder.id, newDocument);
        elementProviders.put(newDocument, elementProvider);
        return newDocument;
    }

    /**
     * Updates tracking information about the document with {@code existingDocument}, potentially causing the
     * AnnotatedPluginDocument object to be modified.
     */
    private static void refreshDocument(DocumentContext element, AnnotatedPluginDocument existingDocument) {
        // Assumes a provider exists for any document found in documentsById; a missing one throws
        // NullPointerException.
        elementProviders.get(existingDocument).setCloudDocument(element.clientFolder);
        DocumentMetadata existingMetadata = documentMetadata.get(existingDocument);
        // No stored metadata counts as changed, so the document is reloaded from the new summary.
        boolean contentsChanged = existingMetadata == null || existingMetadata.revision != element.folder.revision;
        if(contentsChanged) {
            existingDocument.documentChanged(element.xmlElement);
        }
    }

    public synchronized void updateMetadata(AnnotatedPluginDocument doc, DocumentMetadata newRecord) {
        assert activeDocuments.contains(doc);
        // Only replaces metadata; a document without existing metadata is an error when assertions
        // are enabled.
        assert documentMetadata.containsKey(doc);
        documentMetadata.put(doc, newRecord);
    }

    public synchronized CloudElementProvider getElementProvider(AnnotatedPluginDocument doc) {
        assert activeDocuments.contains(doc);
        CloudElementProvider provider = elementProviders.get(doc);
        if(provider == null) {
            throw new IllegalStateException("Element provider for " + doc.getName() + " could not be found");
        }
        return provider;
    }

    public synchronized void markRemoved(AnnotatedPluginDocument doc) {
        removedDocuments.add(doc);
    }

    /**
     * Removes the document from the active set only; the id, provider and metadata entries remain
     * until the weak references clear.
     */
    public synchronized void permanentlyDelete(AnnotatedPluginDocument doc) {
        assert doc.getDatabase() == null: "Documents passed to this method must be permanently deleted, and have a null database";
        activeDocuments.remove(doc);
        Logs.fine("Cloud: Permanently deleted a document: '" + doc.getName() + "' (urn=" + doc.getURN() + ")");
    }

    /**
     * Not synchronized, yet computeState may mutate the removed and active sets; iterating
     * activeDocuments while another thread changes it can fail.
     */
    public Collection<DocumentRecord> getFoundDocuments() {
        return activeDocuments.stream()
                .map(this::computeState)
                .filter(s -> s.tag == CloudLocalDocumentState.Tag.FOUND)
                .map(CloudLocalDocumentState::getRecord)
                .collect(Collectors.toList());
    }

    public synchronized CloudLocalDocumentState getStateById(UUID id) {
        return computeState(documentsById.get(id));
    }

    public synchronized CloudLocalDocumentState getStateByUrn(URN urn) {
        return computeState(DocumentUtilities.getDocumentFromMemoryByURN(urn));
    }

    /**
     * Checks run in priority order: removed, then uploading, then not active, then deleted
     * locally. A document both removed and uploading reports removed.
     */
    private CloudLocalDocumentState computeState(@Nullable AnnotatedPluginDocument doc) {
        if (doc == null) {
            return CloudLocalDocumentState.notFound();
        }
        DatabaseService database = doc.getDatabase();
        if (removedDocuments.contains(doc)) {
            return CloudLocalDocumentState.removed(doc);
        }

        if(uploadingDocuments.containsValue(doc)) {
            return CloudLocalDocumentState.uploading(doc);
        }

        if(!activeDocuments.contains(doc)) {
            return CloudLocalDocumentState.notFound();
        }

        // A null database means the document was deleted locally; it is marked removed and dropped
        // from the active set so later calls skip this branch.
        if (database == null) {
            Logs.warning("WARNING: Document '" + doc.getName() + "' was found in the store, but had a null database indicating it has been deleted.");
            markRemoved(doc);
            permanentlyDelete(doc);
            return CloudLocalDocumentState.removed(doc);
        }

        DocumentMetadata metaData = documentMetadata.get(doc);
        CloudElementProvider provider = elementProviders.get(doc);
        // An active document must still have metadata and a provider; the weak maps only clear
        // once the document itself is unreachable.
        Preconditions.checkNotNull(metaData, "Metadata was cleaned up while document was still active");
        Preconditions.checkNotNull(provider, "ElementProvider was cleaned up while document was still active");

        return CloudLocalDocumentState.found(new DocumentRecord(doc, metaData, provider.getCloudDocument()));
    }

    /**
     * Updates the local cache after a cloud move operation so that the document is located in the target folder
     */
    public synchronized void applyMoveResult(DocumentRecord originalRecord, UpdateRequest updateResult) {
        assert updateResult.hasDocument: "Document must be moved successfully on cloud before it can be processed!";
        // The document is changed locally before its metadata is replaced with the post-move
        // folder state.
        updateResult.updater.updateDocument(originalRecord.document);
        updateMetadata(originalRecord.document, updateResult.folder);
    }

    @SuppressWarnings("unused")
    public void dispose() {
        disposed.set(true);
    }
}
