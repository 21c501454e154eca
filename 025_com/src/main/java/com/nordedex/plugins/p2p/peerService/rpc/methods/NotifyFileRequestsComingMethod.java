/*
 * Registers the URNs a peer is about to request under one request id, before it makes the
 * getPluginDocument calls. The senders look this batch up to track cancellation and completion.
 */
package com.nordedex.plugins.p2p.peerService.rpc.methods;

import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.plugins.p2p.jabberAccount.JabberAccount;
import com.nordedex.plugins.p2p.peerService.rpc.RpcHandler;
import com.nordedex.plugins.p2p.peerService.rpc.RpcParams;

import java.util.Iterator;
import java.util.List;

public class NotifyFileRequestsComingMethod implements RpcHandler{
    public static final MethodName NAME = new MethodName("notifyFileRequestsComing");

    public String getName() {
        return NAME.name;
    }

    public RpcParams handle(JabberAccount from, String resource, RpcParams params) {
        Iterator<Object> it = params.iterator();
        Integer requestId = (Integer) it.next();
        // The unchecked cast means a list holding non-URN elements fails only when RequestBatch's
        // constructor iterates it.
        List<URN> elements = (List<URN>) it.next();
        GetPluginDocumentMethod.registerRequests(from, requestId, elements);
        return new RpcParams();
    }
}
