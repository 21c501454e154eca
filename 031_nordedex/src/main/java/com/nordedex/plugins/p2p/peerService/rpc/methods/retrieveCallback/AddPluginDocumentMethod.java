/*
 * Receives a plain plugin document pushed by a peer and passes it to the RetrieveCallback stored
 * under the given callback id, with null for the field-value map. The reply is the Action the
 * callback returns, or ABORT when no callback is known for the id.
 */
package com.nordedex.plugins.p2p.peerService.rpc.methods.retrieveCallback;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.plugins.p2p.jabberAccount.JabberAccount;
import com.nordedex.plugins.p2p.peerService.PeerServiceManager;
import com.nordedex.plugins.p2p.peerService.rpc.RpcCallableMethod;
import com.nordedex.plugins.p2p.peerService.rpc.RpcMethodArguments;
import com.nordedex.plugins.p2p.peerService.rpc.methods.MethodName;

import java.util.Iterator;

public class AddPluginDocumentMethod implements RpcCallableMethod {
    public String getName() {
        return methodName.name;
    }

    public static final MethodName methodName = new MethodName("AddPluginDocument");

    public RpcMethodArguments invoke(JabberAccount destAddress, String accountName, RpcMethodArguments arguments) {
        Iterator it = arguments.iterator();

        // Expects the callback id followed by the document; a missing argument makes next() throw
        // NoSuchElementException, and a wrong type fails the cast.
        Integer callbackId = (Integer) it.next();
        PluginDocument remoteDoc = (PluginDocument) it.next();


        RetrieveCallback callback = PeerServiceManager.getRemoteCallback(callbackId);
        if(callback == null) {
            return new RpcMethodArguments(RetrieveCallback.Action.ABORT);
        }
        else {
            RetrieveCallback.Action retrieveCallbackAction = callback.add(remoteDoc, null);
            return new RpcMethodArguments(retrieveCallbackAction);
        }
    }
}
