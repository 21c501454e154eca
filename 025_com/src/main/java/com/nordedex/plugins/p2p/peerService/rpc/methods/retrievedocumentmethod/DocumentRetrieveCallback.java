/*
 * Receives the results of a local database retrieval and forwards each event (documents, field
 * lists, status, warnings) to a remote peer by wrapping it in a task and enqueuing it on a shared
 * CallbackQueue, so no network send happens on the caller's thread. Cancellation is shared with
 * those queued tasks through the RetrieveContext's cancelled flag, and low memory also cancels the
 * retrieval. Before a document is sent, its property map is rewritten so that the folder field
 * carries the service label or is removed. For browse queries the callback keeps listening after
 * the retrieval ends and signals the caller when the contact's shared folder list, roster entry or
 * presence changes.
 */
package com.nordedex.plugins.p2p.peerService.rpc.methods.retrievedocumentmethod;

import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.p2p.global.ServicePath;
import com.nordedex.plugins.p2p.global.SharedFolderPath;
import com.nordedex.plugins.p2p.global.AccountSetService;
import com.nordedex.plugins.p2p.global.sharedfolders.SharedFolderManager;
import com.nordedex.plugins.p2p.rosterEntry.ListenerPair;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.virion.jam.util.SimpleListener;

import unnamed.AccountListener;

/**
 * A RetrieveCallback that sends the documents back across the network.
 */
class DocumentRetrieveCallback extends RetrieveCallback {
    /**
     * Source of the service tree label, which is looked up only when includeServiceLabel is set.
     */
    private final AccountSetService accountSet;
    private final WritableDatabaseService databaseService;
    private final CallbackQueue sink;
    private final Query query;
    /**
     * Controls whether a label is computed, while addLabel controls whether the folder field is
     * kept in the properties at all.
     */
    private final boolean includeServiceLabel;
    private final boolean addLabel;
    private final RetrieveContext context;

    /**
     * Counts every document passed to either _add overload; the current value is reported in each
     * status update.
     */
    private int documentCount;

    DocumentRetrieveCallback(AccountSetService accountSet,
                             CallbackQueue sink, Query query, boolean includeServiceLabel,
                             boolean addLabel, RetrieveContext context, WritableDatabaseService databaseService) {
        this.accountSet = accountSet;
        this.sink = sink;
        this.query = query;
        this.includeServiceLabel = includeServiceLabel;
        this.addLabel = addLabel;
        this.context = context;

        this.documentCount = 0;
        this.databaseService = databaseService;
    }

    /**
     * Rewrites the folder-field value in each outgoing property map. adjustPropertyFields adds
     * nothing, so the folder field is advertised only through buildPropertyFields.
     */
    final WritableDatabaseService.SearchResultPropertiesAdjuster propertiesAdjuster = new WritableDatabaseService.SearchResultPropertiesAdjuster() {
        public void adjustProperties(AnnotatedPluginDocument target, Map<String, Object> values) {
            // The label is computed for every document. When includeServiceLabel is false a null
            // label is passed, so applyServiceLabel keeps the original folder value without a
            // prefix.
            String serviceLabel = includeServiceLabel ? accountSet.getServiceTreeLabel(false, false) : null;
            applyServiceLabel(values, serviceLabel, addLabel);
        }

        public void adjustPropertyFields(List<DocumentField> fields) {
            //nothing to do
        }
    };

    int getDocumentCount() {
        return documentCount;
    }

    /**
     * Makes sure the low-memory warning is queued only once, even though _isCanceled is polled
     * repeatedly.
     */
    private boolean memoryWarningSent = false;

    @Override
    protected boolean _isCanceled() {
        // Memory is checked before the shared flag, so low memory cancels the retrieval even if
        // the client has not. The method returns true on every poll for as long as memory stays
        // low.
        if (SystemUtilities.isAvailableMemoryLessThan(40)) {
            if(!memoryWarningSent) {
                 memoryWarningSent = true;
                 sink.enqueue(new SendWarningTask(context, "stopped retrieval on the remote machine because memory is low", "Retrieval cancelled"));
            }
            return true;
        }
        return context.cancelled.get();
    }

    @Override
    protected void _add(PluginDocument target, Map<String, Object> values) {
        documentCount++;
        // An empty property map is sent as null, and a null map stays null.
        if(values != null && values.size() == 0) values = null;
        sink.enqueue(new SendDocumentMetadataAction(context, target, values));
    }

    @Override
    protected void _add(AnnotatedPluginDocument target, Map<String, Object> values) {
        // The adjustment runs before the emptiness check. With addLabel false, a map whose only
        // entry was the folder field ends up empty and is sent as null.
        propertiesAdjuster.adjustProperties(target, values);
        documentCount++;
        if(values != null && values.size() == 0) values = null;
        sink.enqueue(new SendDocumentTask(context, target, values));
    }

    @Override
    public void remove(AnnotatedPluginDocument document) {
        // Removals are dropped once the retrieval is cancelled.
        if(!context.cancelled.get()) {
            sink.enqueue(new SendDocumentAction(context, document));
        }
    }

    @Override
    public void setPropertyFields(List<DocumentField> fields, final DocumentField sortField) {
        // The HashSet merges the incoming fields with folderField so that a field present in both
        // is sent only once. The order of the fields is not kept.
        Set<DocumentField> entries = new HashSet<DocumentField>(fields);
        entries.addAll(buildPropertyFields(addLabel, propertiesAdjuster));
        sink.enqueue(new SendFieldsAction(context, new ArrayList<DocumentField>(entries), null));
    }

    @Override
    protected void _setStatus(String currentWorkingDirectory, long amountAvailableToDownload, boolean timeRequestIsInaccurate, long amountRetrievedFromCache, long timeTakenToGetTotalAmount, long timeStarted) {
        // Sends the document count as it stands when this status call arrives.
        sink.enqueue(new SendDocumentInfoAction(context, currentWorkingDirectory, amountAvailableToDownload, timeRequestIsInaccurate, amountRetrievedFromCache, timeTakenToGetTotalAmount, timeStarted, documentCount));
    }

    @Override
    public void setFinalStatus(String currentWorkingDirectory, boolean keyIsStringForm) {
        //don't send to client
    }

    @Override
    public void issueWarning(final String warningMessage, final String warningTitle) {
        sink.enqueue(new SendWarningTask(context, warningMessage, warningTitle));
    }

    @Override
    public boolean acceptsChangesAfterRetrieveCompletes(final SimpleListener listener) {
        // For non-browse queries this returns false and registers nothing, so the caller receives
        // no further change notifications.
        if(!query.isBrowse()) return false;

        SharedFolderManager.getInstance().addRosterListener(new SharedFolderRosterEntry(context.account, context.jid, ListenerPair.EMPTY_LISTENER, new ListenerPair.ListChangeListener() {
               public void onListChanged(List<String> newValue) {
                   ServicePath thisFolder = new ServicePath(databaseService);
                   // The caller is signalled only when the contact's new shared-folder list
                   // contains the path of this database service.
                   if(thisFolder.containsPath(new SharedFolderPath(newValue))) {
                       listener.objectChanged();
                       if(query.isBrowse()) {
                           sink.enqueue(new SendCountAction(context, context.limit));
                       }
                   }
               }
        }));
        context.account.addListener(new AccountListener() {
            public void loggedOut() {
                listener.objectChanged();
                // The listener removes itself on whichever of its three events fires first, so it
                // signals the caller at most once.
                context.account.removeListener(this);
            }

            public void entryDeleted(String jid) {
                // Comparing bare addresses ignores the resource part of the address, so an event
                // from any resource of the contact matches.
                if (StringUtils.parseBareAddress(jid).equals(StringUtils.parseBareAddress(context.jid))) {
                    listener.objectChanged();
                    context.account.removeListener(this);
                    // Unlike loggedOut, the roster-deletion and unavailable-presence cases also
                    // queue a fresh count for the client.
                    sink.enqueue(new SendCountAction(context, context.limit));
                }
            }

            @Override
            public void presenceChanged2(final String eventJid, Presence presence) {
                if (StringUtils.parseBareAddress(eventJid).equals(StringUtils.parseBareAddress(context.jid)) && presence.getType().equals(Presence.Type.UNAVAILABLE)) {
                    listener.objectChanged();
                    context.account.removeListener(this);
                    sink.enqueue(new SendCountAction(context, context.limit));
                }
            }
        });
        return true;
    }

    /**
     * Called with addLabel, so folderField is advertised exactly when applyServiceLabel may write
     * it.
     */
    private List<DocumentField> buildPropertyFields(boolean includeServiceLabel, WritableDatabaseService.SearchResultPropertiesAdjuster propertiesAdjuster) {
        List<DocumentField> fields = new ArrayList<DocumentField>();
        if(includeServiceLabel) {
            fields.add(RetrieveDocumentMethod.folderField);
        }
        propertiesAdjuster.adjustPropertyFields(fields);
        return fields;
    }

    /**
     * @param serviceLabel the label for the service on the server
     * @param addLabel true iff the service label should be added to the search result
     */
    private void applyServiceLabel(Map<String, Object> values, String serviceLabel, boolean addLabel) {
        // The folder value is handled in one of three ways. With label "L" and an original value
        // "a/b", the result is "L/a/b". With no original value, the result is just "L". With
        // addLabel false, the entry is removed. If the label is null, an existing original value
        // is stored back as a String.
        Object originalJidObject = values.get(RetrieveDocumentMethod.folderField.getCode());
        boolean hadOriginalDocumentLabel = originalJidObject != null;

        if(addLabel) {
            if(hadOriginalDocumentLabel) {
                String jabberID = (serviceLabel == null ? "" : serviceLabel + "/") + originalJidObject;
                values.put(RetrieveDocumentMethod.folderField.getCode(), jabberID);
            } else if(serviceLabel != null) {
                values.put(RetrieveDocumentMethod.folderField.getCode(), serviceLabel);
            }
        } else {
            values.remove(RetrieveDocumentMethod.folderField.getCode());
        }
    }
}
