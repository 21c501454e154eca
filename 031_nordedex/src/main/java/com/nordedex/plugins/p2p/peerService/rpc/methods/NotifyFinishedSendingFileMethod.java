/*
 * Handles a peer's notice that it finished sending a file. It reads a request id, a URN and a
 * status name, and sets that status for the URN on the RemoteDocumentRetrieval registered under
 * the id.
 */
package com.nordedex.plugins.p2p.peerService.rpc.methods;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.plugins.p2p.jabberAccount.JabberAccount;
import com.nordedex.plugins.p2p.peerService.rpc.RpcCallableMethod;
import com.nordedex.plugins.p2p.peerService.rpc.RpcMethodArguments;
import com.nordedex.plugins.p2p.rosterEntry.RemoteDocumentRetrieval;

import java.util.Iterator;

public class NotifyFinishedSendingFileMethod implements RpcCallableMethod {

    public static final MethodName methodName = new MethodName("notifyFinishedSendingFile");

    @Override
    public String getName() {
        return methodName.toString();
    }

    @Override
    public RpcMethodArguments invoke(JabberAccount jabberAccount, String source, RpcMethodArguments args) {
        Iterator iterator = args.iterator();
        Integer requestId = (Integer) iterator.next();
        URN urn = (URN) iterator.next();
        String statusString = (String) iterator.next();

        // valueOf throws IllegalArgumentException unless the string exactly names a RetrieveStatus
        // constant.
        DatabaseService.RetrieveStatus status = DatabaseService.RetrieveStatus.valueOf(statusString);

        // This object is added as a request before the check and removed only when the id is
        // registered; otherwise null is returned instead of an empty result.
        RemoteDocumentRetrieval.addRequest(requestId, this);
        if(RemoteDocumentRetrieval.isRegistered(requestId)) {
            RemoteDocumentRetrieval.getRetrieval(requestId).setRemoteStatus(urn.toString(), status);
            RemoteDocumentRetrieval.removeRequest(requestId, this);
        } else {
            return null;
        }
        return new RpcMethodArguments();
    }
}
