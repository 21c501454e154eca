/*
 * Base for operations that act on the local document store alone and make no server request of
 * their own. It makes both DocumentQuery hooks final: noRemoteResult returns null, and execute
 * ignores the null remote result, forwards to the subclass's applyTo and returns null. It also
 * supplies isUpToDate, a version check shared by subclasses.
 */
package com.nordedex.plugins.cloud.workspace.operations;

import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.client.CloudSession;
import com.nordedex.plugins.cloud.primitives.CloudDocument;
import com.nordedex.plugins.cloud.primitives.CloudLocalDocumentState;
import com.nordedex.plugins.cloud.workspace.tasks.DocumentQuery;
import com.nordedex.plugins.cloud.workspace.OperationCallback;
import com.nordedex.plugins.cloud.workspace.LocalDocumentStore;

import java.util.UUID;

import javax.annotation.Nullable;

public abstract class WorkspaceOperation extends DocumentQuery<Void, Void> {

    @Override
    @Nullable
    public final Void noRemoteResult(CloudSession connection) throws RequestExecutionException {
        return null;
    }

    @Override
    public final Void execute(LocalDocumentStore workspace, Void remoteResult, OperationCallback callback) throws RequestExecutionException {
        applyTo(workspace, callback);
        return null;
    }

    /**
     * Package-private, so only classes in this package can provide a concrete implementation.
     */
    abstract void applyTo(LocalDocumentStore workspace, OperationCallback callback) throws RequestExecutionException;

    protected boolean isUpToDate(LocalDocumentStore workspace, UUID documentUuid, Long version) {
        CloudLocalDocumentState docState = workspace.getDocumentState(documentUuid);
        if(docState.tag != CloudLocalDocumentState.Tag.FOUND) {
            return false;
        }
        CloudDocument doc = docState.getDocument();
        if(doc == null || doc.metadata == null) {
            return false;
        }
        // True only when a version is given and the local version meets or exceeds it: local 7
        // against 5 or 7 is true, against 8 false. Any non-FOUND state, or a missing document or
        // metadata, counts as outdated.
        return version != null && doc.metadata.version >= version;
    }
}
