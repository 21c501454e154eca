/*
 * Sends per-document additional XML for cloud documents to the workspace client and records the
 * revisions it returns in local data. applyLock locks the documents, and execute delegates to
 * uploadAdditionalXml. That method builds a map from document ID to serialized XML entries and
 * drops read-only documents. It calls the client only when entries remain, then applies the
 * returned revisions inside runLocked. Progress goes straight from 0 to 1 with no steps in
 * between.
 */
package com.nordedex.plugins.cloud.workspace.requests;

import com.nordedex.geneious.nucleus.NucleusGeneiousDataModelConnector;
import com.nordedex.geneious.publicapi.databaseservice.AdditionalXmlForDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.nucleus.rest.model.AdditionalXmlKeyValueInfo;
import com.nordedex.nucleus.rest.model.RevisionAndAdditionalXml;
import com.nordedex.plugins.cloud.client.CloudWorkspaceClient;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public final class AdditionalXmlSaveRequest extends WorkspaceRequest {
    private final List<AdditionalXmlForDocument> documents;

    public AdditionalXmlSaveRequest(List<AdditionalXmlForDocument> documents, ProgressListener progressListener) {
        super(progressListener);
        this.documents = documents;
    }

    @Override
    public void applyLock(WorkspaceItemLock lock) {
        // Locks the set of underlying plugin documents, so a document listed twice is locked once.
        lock.lockDocuments(documents.stream().map(it -> it.getDocument()).collect(Collectors.toSet()), true);
    }

    public @Nullable Void uploadAdditionalXml(CloudWorkspaceClient client) throws RequestExecutionException {
        // The map is built for every document before filtering, so a non-cloud document fails the
        // whole request with ClientException before any network call.
        Map<UUID, RevisionAndAdditionalXml> additionalXmlMap = buildAdditionalXmlMap(documents);
        // Read-only documents are removed only after building, so they must still be cloud
        // documents and their XML is still serialized.
        documents.forEach(it -> {
            if (it.getDocument().isReadOnly()) {
                // additional XML of read-only documents is not sent
                NucleusGeneiousDataModelConnector.extractDocumentIdFromUrn(it.getDocument().getURN()).ifPresent(additionalXmlMap::remove);
            }
        });
        ProgressListener progressListener = getProgressListener();
        progressListener.setProgress(0.0);
        // If the list was empty or every document was read-only, neither the client nor local data
        // is touched.
        if (!additionalXmlMap.isEmpty()) {
            final Map<UUID, Long> revisions = client.getLatestRevisions(additionalXmlMap);
            // The revisions returned by the client, keyed by document UUID, are applied to local
            // data under the lock from inside this method.
            runLocked((localData, unlocker, callbacks) -> localData.applyDocumentVersions(revisions));
        }
        progressListener.setProgress(1.0);
        // The Void result carries no data; the only effect is the local revision update above.
        return null;
    }

    /**
     * Converts each document into a RevisionAndAdditionalXml keyed by the UUID taken from its URN,
     * in list order. A later document with the same UUID replaces the earlier entry.
     */
    private static Map<UUID, RevisionAndAdditionalXml> buildAdditionalXmlMap(List<AdditionalXmlForDocument> documents) throws ClientException {
        Map<UUID, RevisionAndAdditionalXml> additionalXmlMap = new LinkedHashMap<>();
        for (AdditionalXmlForDocument doc : documents) {
            AnnotatedPluginDocument pluginDocument = doc.getDocument();
            Optional<UUID> documentIdOptional = com.nordedex.geneious.nucleus.NucleusGeneiousDataModelConnector.extractDocumentIdFromUrn(pluginDocument.getURN());
            if (documentIdOptional.isEmpty()) {
                throw new ClientException("Document " + pluginDocument.getURN() + " was not a cloud document", false);
            }
            UUID documentId = documentIdOptional.get();
            // Per-user XML is sent with isGlobal false, otherwise true, and the flag applies to
            // every key of that document.
            boolean isGlobal = !doc.isPerUser();
            Set<AdditionalXmlKeyValueInfo> additionalXmlValues = new LinkedHashSet<>();
            for (Map.Entry<String, ElementProvider> e : doc.getElementProviders().entrySet()) {
                try {
                    String key = e.getKey();
                    ElementProvider elementProvider = e.getValue();
                    // A null provider gives an entry with null xml. Otherwise the element is
                    // serialized with JDOM's compact format, without indentation.
                    String xml = elementProvider == null ? null : new org.jdom.output.XMLOutputter(org.jdom.output.Format.getCompactFormat()).outputString(elementProvider.getElement(CompositeProgressListener.EMPTY));
                    AdditionalXmlKeyValueInfo info = new AdditionalXmlKeyValueInfo().key(key).xml(xml).isGlobal(isGlobal);
                    additionalXmlValues.add(info);
                } catch (IOException ex) {
                    // An IOException from any one provider aborts the whole build and is wrapped
                    // with its cause.
                    throw new ClientException("Error saving additional XML", ex, false);
                }
            }
            // additionalXmlRevision is set to null for every entry.
            RevisionAndAdditionalXml revisionAndAdditionalXml = new RevisionAndAdditionalXml().additionalXmlData(additionalXmlValues).additionalXmlRevision(null);
            additionalXmlMap.put(documentId, revisionAndAdditionalXml);
        }
        return additionalXmlMap;
    }

    @Override
    @Nullable
    public Object execute(CloudWorkspaceClient client) throws RequestExecutionException {
        return this.uploadAdditionalXml(client);
    }
}
