/*
 * Listens to a shared database service and, while the account is connected, reports each child
 * added or removed to one peer through a SetRemoteFoldersMethod call. Each added child gets its
 * own listener for the same account and peer, so folders added deeper down are reported too.
 */
package com.nordedex.plugins.p2p.rosterEntry;

import com.nordedex.geneious.common.privateapi.SharedDatabase;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.plugins.p2p.global.NotAvailableException;
import com.nordedex.plugins.p2p.jabberAccount.JabberAccount;
import com.nordedex.plugins.p2p.peerService.ResponseListener;
import com.nordedex.plugins.p2p.peerService.rpc.RpcMethodArguments;
import com.nordedex.plugins.p2p.peerService.rpc.RpcMethodCall;
import com.nordedex.plugins.p2p.peerService.rpc.RpcMethodResponse;
import com.nordedex.plugins.p2p.peerService.rpc.methods.SetRemoteFoldersMethod;

import java.util.List;

public class RemoteFolderListener implements GeneiousServiceListener {

    private final JabberAccount account;
    /**
     * Set from the jID constructor argument and used as the address every call is sent to.
     */
    private final String folderPath;

    public RemoteFolderListener(JabberAccount account, String jID) {
        this.account = account;
        this.folderPath = jID;
    }

    @Override
    public int hashCode() {
        // Uses folderPath alone, which stays consistent with equals because equal listeners share
        // it.
        return folderPath.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        }
        if(!(o instanceof RemoteFolderListener)) {
            return false;
        }
        // Two listeners are equal when they target the same address for the same account.
        return folderPath.equals(((RemoteFolderListener)o).folderPath) && account.equals(((RemoteFolderListener)o).account);
    }

    public void statusChanged(GeneiousService.ServiceStatus status) {
    }

    public void nameChanged() {
    }

    public void serviceTreeLabelChanged() {
    }

    public void iconsChanged() {
    }

    /**
     * The child must be a SharedDatabase. The last element of its shared path is sent first with
     * true, followed by the remaining elements, e.g. [a, b, c] is sent as c, true, a, b. An empty
     * path makes remove(-1) throw IndexOutOfBoundsException.
     */
    public void childServiceAdded(GeneiousService service) {
        if(account.isConnected()) {
            SharedDatabase db = (SharedDatabase)service;
            List way = db.getSharedPath();
            RpcMethodArguments arguments = new RpcMethodArguments(way.remove(way.size()-1), true);
            for(Object element : way) {
                arguments.add((String)element);
            }
            // Listens to the child too, so folders added under it are reported the same way.
            db.addRemoteListener(SharedDatabase.SHARED, new RemoteFolderListener(account, folderPath));
            RpcMethodCall call = new RpcMethodCall(SetRemoteFoldersMethod.methodName, arguments);
            // Failures to reach the peer are ignored, so the peer may miss this change.
            try {
                call.send(account, folderPath, new ResponseListener() {
                    @Override
                    public void handleResponse(RpcMethodResponse response) {
                        //no need to do anything here
                    }
                });
            } catch (NotAvailableException e) {
            }
        }
    }

    public void setMessage(String message) {
        //nothing to do here
    }

    /**
     * Mirrors childServiceAdded but sends false and adds no listener to the removed child.
     */
    public void childServiceRemoved(GeneiousService service) {
        if(account.isConnected()) {
            List way = ((SharedDatabase)service).getSharedPath();
            RpcMethodArguments arguments = new RpcMethodArguments(way.remove(way.size()-1), false);
            for(Object element : way) {
                arguments.add((String)element);
            }

            RpcMethodCall call = new RpcMethodCall(SetRemoteFoldersMethod.methodName, arguments);
            try {
                call.send(account, folderPath, new ResponseListener() {
                    @Override
                    public void handleResponse(RpcMethodResponse response) {
                        //need not to do anything over here
                    }
                });
            } catch (NotAvailableException e) {
            }
        }
    }
}
