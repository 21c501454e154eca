/*
 * Receives one annotated document that a peer pushes during a remote retrieval and hands it to the
 * local RetrieveCallback stored under the given callback id. The call is wrapped in
 * RemoteDocumentRetrieval.addRequest and removeRequest for this method instance, and the document
 * reaches the callback only while it is registered. The Action the callback returns, or ABORT when
 * it is not registered, goes back as the single response argument.
 */
package com.nordedex.plugins.p2p.peerService.rpc.methods.retrieveCallback;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.plugins.p2p.jabberAccount.JabberAccount;
import com.nordedex.plugins.p2p.peerService.PeerServiceManager;
import com.nordedex.plugins.p2p.peerService.rpc.RpcCallableMethod;
import com.nordedex.plugins.p2p.peerService.rpc.RpcMethodArguments;
import com.nordedex.plugins.p2p.peerService.rpc.methods.MethodName;
import com.nordedex.plugins.p2p.rosterEntry.RemoteDocumentRetrieval;

import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

public class AddAnnotatedPluginDocumentMethod implements RpcCallableMethod {

    private static final Logger logger = Logger.getLogger(AddAnnotatedPluginDocumentMethod.class.getName());
    
    public String getName() {
        return methodName.name;
    }

    public static final MethodName methodName = new MethodName("AddAnnotatedPluginDocument");

    public RpcMethodArguments invoke(JabberAccount destAddress, String accountName, RpcMethodArguments arguments) {
        // Dereferences destAddress, so a null destAddress throws NullPointerException before any
        // argument is read.
        logger.fine(destAddress.getConnection().getUser());

        Iterator it = arguments.iterator();

        // Argument order is callback id, document, then a map of DocumentField values that is
        // passed unchanged to callback.add.
        Integer callbackId = (Integer) it.next();
        AnnotatedPluginDocument remoteDoc = (AnnotatedPluginDocument) it.next();
        Map<DocumentField, Object> overridingFieldValues = (Map<DocumentField, Object>)it.next();

        RetrieveCallback callback = PeerServiceManager.getRemoteCallback(callbackId);

        RemoteDocumentRetrieval.addRequest(callback, this);
        RpcMethodArguments responseArguments;
        if(RemoteDocumentRetrieval.isRegistered(callback)) {                         
            RetrieveCallback.Action retrieveCallbackAction = callback.add(remoteDoc, overridingFieldValues);
            // Reached only while the callback is registered, so getRetrieval is looked up for a
            // known callback.
            RemoteDocumentRetrieval.getRetrieval(callback).updateLastActivity();
            responseArguments = new RpcMethodArguments(retrieveCallbackAction);
        } else {
            responseArguments = new RpcMethodArguments(RetrieveCallback.Action.ABORT);
        }
        // Runs after either branch, pairing with the addRequest call above.
        RemoteDocumentRetrieval.removeRequest(callback, this);
        return responseArguments;
    }
}
