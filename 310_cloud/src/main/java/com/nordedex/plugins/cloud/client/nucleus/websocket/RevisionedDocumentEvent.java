/*
 * Adds an optional document revision to document events, plus a check of that revision against the
 * local index. Subclasses call isUpToDate at the start of apply, so they can skip their work when
 * the index already has this revision or a later one. The check reads the index while holding its
 * lock.
 */
package com.nordedex.plugins.cloud.client.nucleus.websocket;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.cloud.primitives.CloudLocalDocumentState;
import com.nordedex.plugins.cloud.primitives.LocalDocument;
import com.nordedex.plugins.cloud.workspace.CloudWorkspace;
import com.nordedex.plugins.cloud.workspace.WorkspaceIndex;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import javax.annotation.Nullable;

/**
 * Package-private, so only classes in this package can extend it.
 */
abstract class RevisionedDocumentEvent extends DocumentEvent {
    @Nullable
    public Long documentRevision;

    public RevisionedDocumentEvent(ObjectMapper objectMapper, JsonNode json) throws MissingJsonValue {
        super(objectMapper, json);
        this.documentRevision = EventCodec.getOptionalValue(objectMapper, json, "documentRevision", Long.class);
    }

    /**
     * Returns true only when the document is FOUND locally with a local document, the event has a
     * revision, and the local revision is at least the event's. For example, local 7 with event 7
     * or 5 gives true, while event 8, a null event revision or a NOT_FOUND document gives false,
     * so the caller goes on with its update.
     */
    public boolean isUpToDate(CloudWorkspace workspace) {
        final WorkspaceIndex index = workspace.getIndex();
        // The lock is held across both the state lookup and the read of its local document.
        synchronized (workspace.getIndex().getLock()) {
            CloudLocalDocumentState state = index.getDocumentState(documentId);
            if (state.tag == CloudLocalDocumentState.Tag.FOUND) {
                LocalDocument local = state.getLocalDocument();
                // The comparison uses >=, so a revision equal to the local one counts as up to
                // date.
                if (local != null && documentRevision != null &&
                        local.metadata.revision >= documentRevision) {
                    Logs.info("(" + getClass().getSimpleName() + ") Local revision for document " + documentId + " is up to date already.");
                    return true;
                }
            }
        }
        return false;
    }
}
