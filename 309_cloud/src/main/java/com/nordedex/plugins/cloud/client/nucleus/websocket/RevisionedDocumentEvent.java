/*
 * Adds an optional server revision to document events, and a check that lets subclasses skip work
 * when the local store already holds that revision or a later one.
 */
package com.nordedex.plugins.cloud.client.nucleus.websocket;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.cloud.primitives.CloudLocalDocumentState;
import com.nordedex.plugins.cloud.primitives.LocalDocument;
import com.nordedex.plugins.cloud.workspace.CloudWorkspaceManager;
import com.nordedex.plugins.cloud.workspace.CloudWorkspaceManager2;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.ZonedDateTime;
import java.util.UUID;

import javax.annotation.Nullable;

abstract class RevisionedDocumentEvent extends DocumentEvent {

    /**
     * Null when the JSON has no documentRevision; a null revision makes isLocalRevisionCurrent
     * return false.
     */
    @Nullable
    public Long documentRevision;

    protected RevisionedDocumentEvent(UUID documentId, ZonedDateTime dateTime, @Nullable Long documentRevision) {
        super(documentId, dateTime);
        this.documentRevision = documentRevision;
    }

    public RevisionedDocumentEvent(ObjectMapper objectMapper, JsonNode source) throws MissingJsonValue {
        super(objectMapper, source);
        this.documentRevision = optionalValue(objectMapper, source, "documentRevision", Long.class);
    }

    /**
     * Returns true only when the store reports FOUND, a local document exists, the event carries a
     * revision and the local metadata revision is at least that revision. For example, local 5 and
     * event 5 give true, local 4 and event 5 give false, and NOT_FOUND gives false. The check
     * holds the state lock only while it runs, so NewDocument locks again for its own check.
     */
    public boolean isLocalRevisionCurrent(CloudWorkspaceManager workspaceManager) {
        CloudWorkspaceManager2 store = workspaceManager.getStore();
        synchronized (workspaceManager.getStore().getStateLock()) {
            CloudLocalDocumentState currentState = store.getDocumentState(documentId);
            if (currentState.tag == CloudLocalDocumentState.Tag.FOUND) {
                LocalDocument document = currentState.getLocalDocument();
                if (document != null && documentRevision != null && document.metadata.revision >= documentRevision) {
                    Logs.info("(" + getClass().getSimpleName() + ") Local revision for document " + documentId + " is up to date already.");
                    return true;
                }
            }
            return false;
        }
    }
}
