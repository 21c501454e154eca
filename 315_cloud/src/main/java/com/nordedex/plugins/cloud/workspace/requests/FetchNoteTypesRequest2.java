/*
 * Asks the client for the note type map, keyed by string, while holding the note-types lock, and
 * returns it straight from execute with no local processing.
 */
package com.nordedex.plugins.cloud.workspace.requests;

import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.plugins.cloud.client.CloudWorkspaceClient;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;

import java.util.Map;

import javax.annotation.Nullable;

import jebl.util.ProgressListener;

/**
 * Fetches available note types from the Cloud.
 */
public class FetchNoteTypesRequest2 extends PassThroughRequest {

    public FetchNoteTypesRequest2(ProgressListener progressListener) {
        super(progressListener);
    }

    @Override
    public void applyLock(WorkspaceItemLock lock) {
        // Takes the note-types lock rather than the account lock used by the user-list requests.
        lock.lockNoteTypes();
    }

    @Nullable
    public Map<String, DocumentNoteType> fetchNoteTypes(CloudWorkspaceClient client) throws RequestExecutionException {
        // May be null per the annotation, so callers of execute must handle a null map.
        return client.getNoteTypes(getProgressListener());
    }

    @Nullable
    @Override
    public Object execute(CloudWorkspaceClient client) throws RequestExecutionException {
        return fetchNoteTypes(client);
    }

}
