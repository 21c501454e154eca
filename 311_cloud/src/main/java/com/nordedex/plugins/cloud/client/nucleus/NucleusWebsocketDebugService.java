/*
 * Shows websocket traffic as a browsable database service. On initialize it subscribes to the
 * websocket client's log events and turns each message into a text document. The document is
 * pretty-printed when the message parses as JSON and is tagged with the event's classifier and
 * kind. Each document is pushed to every live retrieve callback and kept in a deque of the newest
 * 10,000. retrieve replays that deque to a new callback and, if the callback accepts later
 * changes, registers it for live updates until its completion hook removes it. The callbacks lock
 * guards both the callback list and the deque.
 */
package com.nordedex.plugins.cloud.client.nucleus;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.implementations.TextDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.cloud.client.nucleus.websocket.WebsocketClient;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Preconditions;

import java.time.LocalDateTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

public class NucleusWebsocketDebugService extends DatabaseService {
    private static final int MAX_DOCUMENTS = 10_000;
    private static final DocumentField CLASSIFIER_FIELD = DocumentField.createStringField("Classifier", "", "class");
    private static final DocumentField KIND_FIELD = DocumentField.createStringField("Kind", "", "kind");

    private final WebsocketClient client;
    private final ArrayDeque<AnnotatedPluginDocument> recentDocuments = new ArrayDeque<>();
    private final List<RetrieveCallback> callbacks = new ArrayList<>();

    public NucleusWebsocketDebugService(WebsocketClient client) {
        Preconditions.checkNotNull(client);
        this.client = client;
    }

    @Override
    protected void initialize(GeneiousServiceListener owner) {
        super.initialize(owner);

        client.addLogListener(event -> {
            AnnotatedPluginDocument document;
            try {
                String contents = event.message;
                try {
                    // pretty-print if possible
                    JsonNode node = NucleusCloudConnection.OBJECT_MAPPER.readTree(event.message);
                    contents = NucleusCloudConnection.OBJECT_MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(node);
                } catch (JsonProcessingException ignored) {
                }
                // The document is named after the local time at which the event arrived.
                TextDocument genieiousTextDocument = new TextDocument(contents, LocalDateTime.now().toString(), TextDocument.Format.Plain);
                document = DocumentUtilities.createAnnotatedPluginDocument(genieiousTextDocument, ProgressListener.EMPTY);
            } catch (DocumentOperationException e) {
                // A failure to create the document is rethrown unchecked inside the log listener,
                // so that event is not recorded.
                throw new RuntimeException(e);
            }
            // The description keeps the raw message even when the document body was
            // pretty-printed.
            document.setFieldValue(DocumentField.DESCRIPTION_FIELD, event.message);
            document.setFieldValue(CLASSIFIER_FIELD, event.classifier);
            document.setFieldValue(KIND_FIELD, event.kind);
            synchronized (callbacks) {
                // Cancelled callbacks are dropped before each push so they stop receiving
                // documents.
                callbacks.removeIf(RetrieveCallback::isCanceled);
                callbacks.forEach(cb -> cb.add(document, Map.of()));

                recentDocuments.addLast(document);
                // The newest 10,000 documents are kept; on reaching 10,001, the oldest is removed
                // and every callback is told to remove it as well.
                while (recentDocuments.size() > MAX_DOCUMENTS) {
                    var toRemove = recentDocuments.removeFirst();
                    callbacks.forEach(cb -> cb.remove(toRemove));
                }
            }
        });
    }

    @Override
    public String getUniqueID() {
        if (getParentService() != null) {
            return getParentService().getUniqueID() + "/websocket_debug";
        } else {
            return "websocket_debug";
        }
    }

    @Override
    public String getName() {
        return "Websocket Debug (dev)";
    }

    @Override
    public String getNameForSorting() {
        return "  3-Debug";
    }

    @Override
    public String getDescription() {
        return "History of websocket traffic.";
    }

    @Override
    public String getHelp() {
        return null;
    }

    @Override
    public Icons getIcons() {
        return StandardIcons.agent.getIcons();
    }

    @Override
    public boolean isBrowsable() {
        return true;
    }

    @Override
    public QueryField[] getSearchFields() {
        // No search fields are offered, so the service is browse-only.
        return new QueryField[0];
    }

    @Override
    public void retrieve(Query query, RetrieveCallback callback, URN[] resultIdsToExclude) throws DatabaseServiceException {
        // Registration and replay happen under the same lock as the listener, so no event arriving
        // meanwhile is missed or delivered twice. The query and excluded IDs are ignored, so every
        // call returns the full history.
        synchronized (callbacks) {
            // The hook passed here removes the callback once it stops accepting changes. A
            // callback that declines is only replayed to and is not kept.
            if (callback.acceptsChangesAfterRetrieveCompletes(() -> {
                synchronized (callbacks) {
                    callbacks.remove(callback);
                }
            })) {
                callbacks.add(callback);
            }
            recentDocuments.forEach(document -> callback.add(document, Map.of()));
        }
    }
}
