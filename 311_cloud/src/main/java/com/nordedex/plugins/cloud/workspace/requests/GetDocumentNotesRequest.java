/*
 * Fetches the values of the given document note types from the server and returns them as a
 * type-to-value map, with no local update, since ResultRequest passes the remote result straight
 * through.
 */
package com.nordedex.plugins.cloud.workspace.requests;

import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.plugins.cloud.client.CloudApi;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import jebl.util.ProgressListener;

public class GetDocumentNotesRequest extends ResultRequest<Map<DocumentNoteType, String>> {
    private final List<DocumentNoteType> noteTypes;

    public GetDocumentNotesRequest(ProgressListener listener, List<DocumentNoteType> noteTypes) {
        super(listener);
        this.noteTypes = noteTypes;
    }

    @Override
    public void acquireLocks(WorkspaceItemLock lock) {
        // Locks note types rather than any documents.
        lock.lockNoteTypes();
    }

    @Nullable
    @Override
    public Map<DocumentNoteType, String> executeRemote(CloudApi api) throws RequestExecutionException {
        return fetchNoteValues(api);
    }

    @Nullable
    public Map<DocumentNoteType, String> fetchNoteValues(CloudApi api) throws RequestExecutionException {
        // Uses the request's own listener for progress and cancellation.
        return api.getNoteValues(getListener(), noteTypes);
    }
}
