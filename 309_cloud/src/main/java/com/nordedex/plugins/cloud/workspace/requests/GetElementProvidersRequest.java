/*
 * Downloads the element providers of one cloud document, identified by its local URN.
 * beforeExecute resolves the URN to the document's UUID and revision when the workspace holds it
 * as FOUND. download asks the service for the requested fields, with or without children, at that
 * exact revision, and applyResult hands the map back unchanged. No lock is taken, and nothing in
 * the workspace changes.
 */
package com.nordedex.plugins.cloud.workspace.requests;

import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.plugins.cloud.client.CloudService;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.primitives.CloudLocalDocumentState;
import com.nordedex.plugins.cloud.workspace.CloudWorkspaceManager2;
import com.nordedex.plugins.cloud.workspace.NamedRunnableList;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import jebl.util.ProgressListener;

public final class GetElementProvidersRequest extends WorkspaceRequest<Map<String, ElementProvider>, Map<String, ElementProvider>> {

    private final URN urn;
    @Nullable
    private final List<String> fields;
    private final boolean includeChildren;
    /**
     * Stays null when the URN is not FOUND; download checks for that.
     */
    private UUID documentUuid;
    /**
     * Only meaningful when documentUuid is set, since both come from the same reference.
     */
    private long revision;

    public GetElementProvidersRequest(
            URN urn,
            @Nullable List<String> fields,
            boolean includeChildren,
            ProgressListener progressListener) {
        super(progressListener);

        this.urn = urn;
        this.fields = fields;
        this.includeChildren = includeChildren;
    }

    @Override
    public void applyLock(WorkspaceItemLock locker) {
        // We don't lock anything here
    }

    @Override
    public void beforeExecute(CloudWorkspaceManager2 workspace) throws RequestExecutionException {
        CloudLocalDocumentState cloudDocument = workspace.getDocumentStateByUrn(urn);
        if (cloudDocument.tag == CloudLocalDocumentState.Tag.FOUND) {
            documentUuid = cloudDocument.getDocument().ref.id;
            revision = cloudDocument.getDocument().ref.version;
        }
    }

    @Nullable
    @Override
    public Map<String, ElementProvider> download(CloudService cloudService) throws RequestExecutionException {
        // A document that is not FOUND yields an empty map with no service call.
        if (documentUuid == null) {
            return Map.of();
        }
        // Map.copyOf gives an unmodifiable map and throws NullPointerException if the returned map
        // or any of its keys or values is null.
        return Map.copyOf(cloudService.downloadElements(getProgressListener(), documentUuid, revision, fields, includeChildren));
    }

    @Override
    public Map<String, ElementProvider> applyResult(CloudWorkspaceManager2 workspace, Map<String, ElementProvider> result, NamedRunnableList pendingWork) throws RequestExecutionException {
        // Return the result of the server result
        return result;
    }
}
