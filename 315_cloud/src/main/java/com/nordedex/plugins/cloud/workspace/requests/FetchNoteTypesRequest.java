/*
 * Fetches values for a list of note types from the server under a note-type lock and, through
 * PassThroughRequest, returns the resulting map unchanged without touching local data.
 */
package com.nordedex.plugins.cloud.workspace.requests;

import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.plugins.cloud.client.CloudWorkspaceClient;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import jebl.util.ProgressListener;

public class FetchNoteTypesRequest extends PassThroughRequest<Map<DocumentNoteType, String>> {
    private final List<DocumentNoteType> noteTypes;

    public FetchNoteTypesRequest(ProgressListener progressListener, List<DocumentNoteType> noteTypes) {
        super(progressListener);
        this.noteTypes = noteTypes;
    }

    @Override
    public void applyLock(WorkspaceItemLock lockManager) {
        lockManager.lockNoteTypes();
    }

    @Nullable
    @Override
    public Map<DocumentNoteType, String> execute(CloudWorkspaceClient client) throws RequestExecutionException {
        // The map pairs each note type with a String value as returned by the client, and a null
        // result passes straight through as the request's result.
        return client.getNoteValues(getProgressListener(), noteTypes);
    }

}
