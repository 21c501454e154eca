/*
 * Serves a peer's document query against the local shared folders. The request carries a call id
 * and a query, optionally followed by selected URNs and a folder path. A path picks one shared
 * folder; otherwise every shared folder of each local database is searched. Each service streams
 * its results through a callback that feeds one CallbackQueue, whose worker sends them to the peer
 * in order. The peer going offline sets a cancel flag that stops that worker. The direct reply
 * only reports success with the summed result count, or failure.
 */
package com.nordedex.plugins.p2p.peerService.rpc.methods.retrievedocumentmethod;

import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.plugins.p2p.global.AccountSetService;
import com.nordedex.plugins.p2p.global.ServicePath;
import com.nordedex.plugins.p2p.global.SharedFolderPath;
import com.nordedex.plugins.p2p.global.sharedfolders.SharedFolderManager;
import com.nordedex.plugins.p2p.jabberAccount.JabberAccount;
import com.nordedex.plugins.p2p.peerService.rpc.RpcHandler;
import com.nordedex.plugins.p2p.peerService.rpc.RpcParams;
import com.nordedex.plugins.p2p.peerService.rpc.methods.MethodName;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

import unnamed.AccountListener;

public class RetrieveDocumentMethod implements RpcHandler {
    private static final Logger logger = Logger.getLogger(RetrieveDocumentMethod.class.getName());
    public static final MethodName method = new MethodName("retrieveDocument");

    private AccountSetService accountSetService;

    public RetrieveDocumentMethod(AccountSetService accountSetService) {
        this.accountSetService = accountSetService;
    }

    public String getName() {
        return method.name;
    }

    public RpcParams invoke(JabberAccount account, final String jid, RpcParams params) {
        logger.fine(jid+":"+params.toString());
        Iterator<Object> i = params.iterator();
        // Parameters are read positionally; the call id and query are required and come first.
        final Integer callid = (Integer)i.next();
        final Query query = (Query)i.next();
        final AtomicReference<URN[]> selected = new AtomicReference<URN[]>(new URN[0]);
        final AtomicBoolean cancelled = new AtomicBoolean(Boolean.FALSE);
        final List<String> path = new ArrayList<String>();

        // Path components are read only when selected URNs are present, so a path cannot be sent
        // without them. When none are sent, retrieval uses an empty selection.
        if(i.hasNext()) {
            selected.set((URN[])i.next());
            while(i.hasNext()) {
                path.add((String)i.next());
            }
        }

        List<WritableDatabaseService> serviceList = new LinkedList<WritableDatabaseService>();
        if(path.isEmpty()) {
            for(WritableDatabaseService databaseService : PrivateApiUtilities.getLocalDatabaseServices()) {
                for(ServicePath servicePath : SharedFolderManager.getSharedFolderPaths(databaseService)) {
                    // A shared folder path whose service no longer resolves adds null here, and
                    // the loop below skips it.
                    serviceList.add(servicePath.getService());
                }
            }
        } else {
            SharedFolderPath p = new SharedFolderPath(path);
            WritableDatabaseService shared = p.getSharedRoot();
            if(shared != null && SharedFolderManager.isShared(shared)) {
                serviceList.add(shared);
            }
        }


        account.addListener(new AccountListener() {
            @Override
            public void presenceChanged2(final String user, final Presence presence) {
                logger.fine(user);
                // Addresses are compared without resource, so a presence change from any resource
                // of the requesting peer counts. A null or non-available presence sets the flag
                // that makes queued tasks return ABORT.
                if(StringUtils.parseBareAddress(jid).equals(StringUtils.parseBareAddress(user))) {
                    if(presence == null || !Presence.Type.AVAILABLE.equals(presence.getType())) {
                        logger.fine(jid+" aborting");
                        cancelled.set(true);
                    }
                }
            }
        });

        int maxResults = 0;
        // One queue and one context are created per request, so each request gets its own worker
        // thread and cancellation flag.
        final CallbackQueue queue = new CallbackQueue();
        final RetrieveContext context = new RetrieveContext(account, jid, callid, cancelled);

        try {
            for(final WritableDatabaseService s : serviceList) {
                if(s == null) {
                    continue;
                }

                // With no path, results come from several folders, so each document is labelled
                // with its folder's tree label. Browse queries get no folder property.
                final boolean empty = path.isEmpty();
                final boolean addFolder = !query.isBrowse();

                WritableDatabaseService.SearchResultPropertiesAdjuster shh = new WritableDatabaseService.SearchResultPropertiesAdjuster() {
                    @Override
                    public void adjustProperties(AnnotatedPluginDocument addedDocument, Map<String, Object> properties) {
                        String folderName = empty ? s.getServiceTreeLabel(false, false) : null;
                        addFolderProperty(properties, folderName, addFolder);
                    }

                    @Override
                    public void adjustPropertyFields(List<DocumentField> fields) {
                    }
                };

                DocumentRetrieveCallback callback = new DocumentRetrieveCallback(accountSetService, queue, query, empty, addFolder, context, s);
                s.retrieve(query, callback, selected.get());
                // Counts add up across services; two services reporting 3 and 5 documents give a
                // reply count of 8.
                maxResults += callback.getDocumentCount();
            }
        } catch (DatabaseServiceException e) {
            // A failure in any service abandons the remaining services and reports FAILED.
            return new RpcParams("FAILED");
        }
        // This task is enqueued after every service has been searched, so it runs after everything
        // queued before it.
        queue.enqueue(new SendIfChangedTask(context, "", false));
        return new RpcParams("SUCCESS", maxResults);
    }

    public static final DocumentField folderField = DocumentField.createStringField("Folder", "The folder this document is in", "document_folder");

    /**
     * Edits the folder property in place. When enabled and a folder value exists, the title is
     * prefixed: title Lib and existing value sub give Lib/sub, and with no title the value stays
     * sub. Without an existing value, the title is set if present; otherwise nothing changes. When
     * disabled, the property is removed.
     */
    private void addFolderProperty(Map<String, Object> properties, String titleOfFolder, boolean addProperty) {
        Object folderProperty = properties.get(folderField.getCode());
        boolean addTo = (folderProperty != null);
        if(addProperty) {
            if(addTo) {
                properties.put(folderField.getCode(), (titleOfFolder == null ? "" : titleOfFolder + "/") + folderProperty);
            } else {
                if(titleOfFolder != null) {
                    properties.put(folderField.getCode(), titleOfFolder);
                }
            }
        } else {
            properties.remove(folderField.getCode());
        }
    }

    public enum Action {
        CONTINUE,
        ABORT;
        /**
         * Maps true to ABORT and false to CONTINUE.
         */
        public static Action valueOf(boolean editing) {
            return editing ? ABORT : CONTINUE;
        }
        public final boolean isCanceled() {
            return this == ABORT;
        }
    }
}
