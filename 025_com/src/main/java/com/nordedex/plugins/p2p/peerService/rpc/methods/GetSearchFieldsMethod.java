/*
 * Handles a peer's request for searchable fields and answers asynchronously, by issuing a
 * SetSearchFields call back to the same peer instead of returning data. With no path, it gathers
 * fields from the shared folders of each local database and subscribes the peer to shared-folder
 * additions and removals, which are forwarded as SetRemoteFolders calls. With a path, the reply
 * echoes the path and lists that shared folder's fields, and the peer is subscribed to
 * document-count updates for it. The RpcParams returned directly is always empty.
 */
package com.nordedex.plugins.p2p.peerService.rpc.methods;

import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.plugins.p2p.global.ServicePath;
import com.nordedex.plugins.p2p.global.SharedFolderPath;
import com.nordedex.plugins.p2p.global.sharedfolders.SharedFolderManager;
import com.nordedex.plugins.p2p.jabberAccount.JabberAccount;
import com.nordedex.plugins.p2p.peerService.rpc.RpcHandler;
import com.nordedex.plugins.p2p.peerService.rpc.RpcMethodCall;
import com.nordedex.plugins.p2p.peerService.rpc.RpcParams;
import com.nordedex.plugins.p2p.rosterEntry.ListenerPair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

public class GetSearchFieldsMethod implements RpcHandler {
    private static final Logger logger = Logger.getLogger(GetSearchFieldsMethod.class.getName());

    public static final MethodName method = new MethodName("getSearchFields");

    public String getName() {
        return method.name;
    }

    public RpcParams invoke(final JabberAccount account, final String jid, RpcParams parameters) {
        // Waits for service initialization to complete before any database services are read
        // below.
        ServiceUtilities.waitForGeneiousServiceInitializationToComplete();

        Iterator<Object> iterator = parameters.iterator();
        final List<String> path = new ArrayList<String>();

        // Every parameter is taken as a path component; a non-string parameter fails the cast with
        // ClassCastException.
        while(iterator.hasNext()) {
            path.add((String) iterator.next());
        }

        // The account and its connection are needed to send the replies. These checks run after
        // the path is read, and failing any of them throws before any listener is registered or
        // any reply is sent.
        if(account == null) {
            throw new IllegalArgumentException("Account is null");
        }
        if(account.getXmppConnection() == null) {
            throw new IllegalArgumentException("Connection is null");
        }
        if(account.getXmppConnection().getUser() == null) {
            throw new IllegalArgumentException("User is null... not authenticated?");
        }
        logger.fine(account.getXmppConnection().getUser());


        RpcParams result = new RpcParams();
        if(path.isEmpty()) {
            // One pair of roster listeners and one batch of fields is produced per local database
            // service, so the reply is the concatenation of each service's field set.
            for(WritableDatabaseService service : PrivateApiUtilities.getLocalDatabaseServices()) {
                ListenerPair.ListChangeListener addedListener = new ListenerPair.ListChangeListener() {
                    public void onListChanged(List<String> documents) {
                        // Changes are dropped while the account is disconnected, since nothing can
                        // be sent then.
                        if(!account.isConnected2()) {
                            return;
                        }

                        // The list is copied so that removing its last element leaves the caller's
                        // list intact. The last element is the child folder name and the rest is
                        // its parent path, so the list needs at least one element; for [A, B, C]
                        // the call carries C, true, A, B.
                        List<String> documentz = new ArrayList<String>(documents);

                        RpcParams params = new RpcParams(documentz.remove(documentz.size() - 1), true);
                        for(String s : documentz) {
                            params.add(s);
                        }
                        new RpcMethodCall(SetRemoteFoldersMethod.method, params).send(account, jid, RpcMethodCall.WhetherToSend.ONLY_IF_DIFFERENT);
                    }
                };

                ListenerPair.ListChangeListener removedListener = new ListenerPair.ListChangeListener() {
                    public void onListChanged(List<String> t) {
                        if(!account.isConnected2()) {
                            return;
                        }

                        // Same layout as the added case but with false. The last element is read
                        // rather than removed, so subList excludes it from the path; [A, B, C]
                        // becomes C, false, A, B.
                        List<String> t2 = new ArrayList<String>(t);

                        RpcParams p = new RpcParams(t2.get(t2.size() - 1), false);
                        for(String s : t2.subList(0, t2.size() - 1)) {
                            p.add(s);
                        }
                        new RpcMethodCall(SetRemoteFoldersMethod.method, p).send(account, jid, RpcMethodCall.WhetherToSend.ONLY_IF_DIFFERENT);
                    }
                };

                SharedFolderManager.getInstance().addRosterListener(new ListenerPair(account, jid, addedListener, removedListener));

                List<ServicePath> paths = SharedFolderManager.getSharedFolderPaths(service);

                // The set drops duplicate fields among this service's shared folders, relying on
                // QueryField equality.
                Set<QueryField> set = new HashSet<QueryField>();
                for(ServicePath servicePath : paths) {
                    WritableDatabaseService s2 = servicePath.getService();
                    // A shared path whose service can no longer be resolved contributes no fields.
                    if(s2 != null) {
                        set.addAll(Arrays.asList(s2.getSearchFields()));
                    }
                }

                QueryField[] fields = set.toArray(new QueryField[0]);
                for(QueryField field : fields) {
                    result.add(field);
                }
            }
        } else {

            final SharedFolderPath p = new SharedFolderPath(path);
            final WritableDatabaseService shared = p.getSharedRoot();
            if(shared != null && SharedFolderManager.isShared(shared)) {
                // With a path, the reply starts with the path components and then the fields, so
                // the reply identifies the folder; with no path, the reply holds fields only.
                for(String pathPart : path) {
                    result.add(pathPart);
                }

                QueryField[] fields = shared.getSearchFields();
                for(QueryField field : fields) {
                    result.add(field);
                }

                // Each later tree-label change on the shared root pushes the current document
                // count, followed by the path components, to the peer as a SetDocumentCount call;
                // the other callbacks do nothing.
                shared.addGeneiousServiceListener(new GeneiousServiceListener() {
                    public void serviceTreeLabelChanged() {
                        RpcParams params = new RpcParams(shared.getDocumentCount(false));
                        for(String folder : p.getComponents()) {
                            params.add(folder);
                        }

                        new RpcMethodCall(SetDocumentCountMethod.NAME, params).send(account, jid, RpcMethodCall.WhetherToSend.REGARDLESS);
                    }


                    public void statusChanged(GeneiousService.ServiceStatus newStatus) {}
                    public void iconsChanged() {}
                    public void childServiceAdded(GeneiousService newChild) {}
                    public void childServiceRemoved(GeneiousService child) {}
                    public void nameChanged() {}
                    public void setMessage(String newMessage) {}
                });
            }
        }

        // The collected result is delivered here as an outgoing call. It is sent REGARDLESS, even
        // when it is empty because the folder is not shared.
        new RpcMethodCall(SetSearchFieldsMethod.NAME, result).send(account, jid, RpcMethodCall.WhetherToSend.REGARDLESS);

        return new RpcParams(); //send nothing back; results are async
    }

}
