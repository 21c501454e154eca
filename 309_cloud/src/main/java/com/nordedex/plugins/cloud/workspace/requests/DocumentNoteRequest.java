/*
 * Fetches the current values of a fixed list of document note types from the cloud service in one
 * getNoteValues call, holding the note-type lock. ValueRequest then hands the resulting map back
 * unchanged as the workspace result.
 */
package com.nordedex.plugins.cloud.workspace.requests;

import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.plugins.cloud.client.CloudService;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import jebl.util.ProgressListener;

/**
 * Request for fetching the values of the specified note types.
 * <p>
 * Fetched values are passed through without any modification.
 * </p>
 */
public class DocumentNoteRequest extends ValueRequest<Map<DocumentNoteType, String>> {
    private final List<DocumentNoteType> noteTypes;

    public DocumentNoteRequest(ProgressListener listener, List<DocumentNoteType> noteTypes) {
        super(listener);
        this.noteTypes = noteTypes;
    }

    @Override
    public void applyLock(WorkspaceItemLock lock) {
        lock.lockNoteTypes();
    }

    @Nullable
    public Map<DocumentNoteType, String> fetchFromServer(CloudService cloudService) throws RequestExecutionException {
        // The map may be null, which the Nullable result allows; the caller receives it as
        // returned, because ValueRequest does not change it.
        return cloudService.getNoteValues(getProgressListener(), noteTypes);
    }

    @Nullable
    @Override
    public Object runInBackground(CloudService cloudService) throws RequestExecutionException {
        return fetchFromServer(cloudService);
    }
}
