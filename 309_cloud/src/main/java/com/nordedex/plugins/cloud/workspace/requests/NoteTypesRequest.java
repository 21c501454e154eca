/*
 * Request that locks the note types and reads a String-keyed map of DocumentNoteType values from
 * CloudService.getNoteTypes. runInBackground returns that map unchanged, or null if the service
 * returns null.
 */
package com.nordedex.plugins.cloud.workspace.requests;

import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;

import java.util.Map;

import javax.annotation.Nullable;

import jebl.util.ProgressListener;

public class NoteTypesRequest extends ValueRequest {

    public NoteTypesRequest(ProgressListener progressListener) {
        super(progressListener);
    }

    @Override
    public void applyLock(WorkspaceItemLock lock) {
        // Locks only the note types; no account or document lock is taken for this read.
        lock.lockNoteTypes();
    }

    @Nullable
    public Map<String, DocumentNoteType> getNoteTypes(com.nordedex.plugins.cloud.client.CloudService cloudService) throws RequestExecutionException {
        return cloudService.getNoteTypes(getProgressListener());
    }

    @Nullable
    @Override
    public Object runInBackground(com.nordedex.plugins.cloud.client.CloudService cloudService) throws RequestExecutionException {
        return getNoteTypes(cloudService);
    }
}
