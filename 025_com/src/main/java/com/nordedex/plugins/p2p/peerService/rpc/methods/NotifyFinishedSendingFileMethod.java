/*
 * Receives a peer's notice that one URN of a request has finished sending. It maps the result
 * string to a RetrieveResult and stores it as the primary status for that URN on the retriever
 * registered under the request id.
 */
package com.nordedex.plugins.p2p.peerService.rpc.methods;

import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.plugins.p2p.jabberAccount.JabberAccount;
import com.nordedex.plugins.p2p.peerService.rpc.RpcHandler;
import com.nordedex.plugins.p2p.peerService.rpc.RpcParams;
import com.nordedex.plugins.p2p.rosterEntry.RemoteDocumentRetriever;
import com.nordedex.plugins.p2p.rosterEntry.RetrieveResult;

import java.util.Iterator;

public class NotifyFinishedSendingFileMethod implements RpcHandler{
    public static final MethodName NAME = new MethodName("notifyFinishedSendingFile");

    public String getName() {
        return NAME.name;
    }

    public RpcParams handle(JabberAccount from, String resource, RpcParams params) {
        Iterator<Object> it = params.iterator();
        Integer requestId = (Integer) it.next();
        URN urn = (URN) it.next();
        String result = (String) it.next();

        RetrieveResult status;
        // These strings match the ones GetPluginDocumentMethod sends. Any other value is stored as
        // a failure that names it.
        if(result.equals("SUCCESS")) {
            status = RetrieveResult.success();
        }else if(result.equals("FAILED")) {
            status = RetrieveResult.failure("Download failed remotely", false);
        }else{
            status = RetrieveResult.failure("Unrecognized result: "+result, false);
        }
        RemoteDocumentRetriever.attachById(requestId, this);
        if(RemoteDocumentRetriever.isRegisteredId(requestId)) {
            RemoteDocumentRetriever retrieverById = RemoteDocumentRetriever.findById(requestId);
            retrieverById.setPrimaryStatus(urn.toString(), status);
            RemoteDocumentRetriever.detachById(requestId, this);
            return new RpcParams();
        }
        // Null is returned only when no retriever is registered under the id. Otherwise the reply
        // is empty params.
        return null;
    }
}
