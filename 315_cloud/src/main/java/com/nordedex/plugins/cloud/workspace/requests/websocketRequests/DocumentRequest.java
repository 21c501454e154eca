/*
 * Shared base for workspace requests that act on one document and return nothing: prepareResult
 * yields no result, and execute hands the data manager and callback registry to the subclass's
 * applyToWorkspace and then returns null. isUpToDate lets subclasses skip work when the local copy
 * is already current.
 */
package com.nordedex.plugins.cloud.workspace.requests.websocketRequests;

import com.nordedex.plugins.cloud.client.CloudWorkspaceClient;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.primitives.CloudLocalDocumentState;
import com.nordedex.plugins.cloud.primitives.DocumentRecord;
import com.nordedex.plugins.cloud.workspace.CallbackRegistry;
import com.nordedex.plugins.cloud.workspace.WorkspaceLocalDataManager;
import com.nordedex.plugins.cloud.workspace.requests.WorkspaceRequest;

import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Base for websocket-triggered requests that act on a single document and produce no result.
 */
public abstract class DocumentRequest extends WorkspaceRequest {
    @Override
    @Nullable
    public final Void prepareResult(CloudWorkspaceClient client) throws RequestExecutionException {
        return null;
    }

    /**
     * The Void input is ignored; every effect comes from applyToWorkspace, and its
     * RequestExecutionException reaches the caller unchanged.
     */
    public final Void execute(WorkspaceLocalDataManager dataManager, Void input, CallbackRegistry callbackRegistry) throws RequestExecutionException {
        applyToWorkspace(dataManager, callbackRegistry);
        return null;
    }

    abstract void applyToWorkspace(WorkspaceLocalDataManager dataManager, CallbackRegistry callbackRegistry) throws RequestExecutionException;

    protected boolean isUpToDate(WorkspaceLocalDataManager dataManager, UUID documentId, @Nullable Long knownVersion) {
        CloudLocalDocumentState localState = dataManager.getDocumentState(documentId);
        if (localState.tag == CloudLocalDocumentState.Tag.FOUND) {
            DocumentRecord record = localState.getRecord();
            // True only when the document is FOUND locally with metadata and a non-null
            // knownVersion no greater than the local version: with local version 5, a known 4 or 5
            // is current but 6 is not. NOT_FOUND or any other tag, a null record or metadata, or a
            // null knownVersion all give false.
            return record != null && record.metadata != null &&
                    knownVersion != null && record.metadata.version >= knownVersion;
        }
        return false;
    }
}
